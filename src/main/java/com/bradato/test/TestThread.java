package com.bradato.test;

/**
 * A class to wrap the logic in a {@link Thread}.
 *
 * <p>If an exception is thrown by the runWithException method, the thread will treat that exception
 * as an error and throw it at an appropriate time.</p>
 */
public abstract class TestThread extends Thread {
  /**
   * Written on this thread and read by the caller, hence volatile.
   */
  private volatile Throwable threadError = null;

  /**
   * Constructor.
   *
   */
  public TestThread() {
    // Set in the constructor; replacing the handler later stops errors from being recorded.
    setUncaughtExceptionHandler(new UncaughtExceptionHandler() {

      @Override
      public void uncaughtException(Thread t, Throwable e) {
        threadError = e;
      }
    });
  }

  /**
   * Implement this method for the thread logic.
   *
   * @throws Throwable
   */
  public abstract void runWithException() throws Throwable;

  @Override
  public void run() {
    try {
      runWithException();
    } catch (Throwable t) {
      System.err.println("TestThread exception: ");
      t.printStackTrace();
      // The handler records this wrapper, so getError and checkForError give a RuntimeException
      // whose cause is the original throwable.
      throw new RuntimeException(t);
    }
  }

  /**
   * Get the error thrown by this thread.
   *
   * @return Throwable thread error
   */
  public Throwable getError() {
    return threadError;
  }

  /**
   * Waits for the thread to complete (if {@code join} is true), then
   * throws any uncaught exception/error/assertion failure in {@link TestThread#runWithException()}.
   *
   * @param join
   *          true to wait for the thread to finish before checking for an error
   * @throws Throwable
   *           Error or Exception thrown from {@link TestThread#runWithException()}
   */
  public void checkForError(boolean join) throws Throwable {
    if (join) {
      join();
    }
    // Without join the thread may still be running, so null does not mean it succeeded. After
    // join, any error has already been recorded.
    if (threadError != null) {
      throw threadError;
    }
  }

}

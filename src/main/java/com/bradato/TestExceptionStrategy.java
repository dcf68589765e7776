package com.bradato;

import com.bradato.mule.DefaultMessagingExceptionStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * This exception strategy does the same thing as the {@link DefaultMessagingExceptionStrategy}
 * but also allows us to manipulate for the sake of testing.
 * @see com.bradato.mule.DefaultMessagingExceptionStrategy
 */
public class TestExceptionStrategy extends DefaultMessagingExceptionStrategy {
  
  /**
   * Static, so all instances and tests share one list. Constructing a new strategy wipes anything
   * recorded by earlier ones.
   */
  private static final ArrayList<Throwable> errors = new ArrayList<Throwable>();

  /**
   * Constructor.
   */
  public TestExceptionStrategy() {
    errors.clear();
  }
  
  @Override
  public boolean handleThrowException(Exception e) {
    if (e != null) {
      // A null exception is not recorded but is still passed to the parent handler.
      TestExceptionStrategy.addException(e);
    }
    return super.handleThrowException(e);
  }
  
  /**
   * Stores an exception to throw back to the tests.
   * @param e the exception to store
   */
  public synchronized static void addException(Exception e) {
    errors.add(e);
  }
  
  /**
   * Get the list of throwables passed to this exception strategy.
   * @return the stored throwables
   */
  public static List<Throwable> getThrowable() {
    // Returns the live list rather than a copy, and this read is not synchronized.
    return errors;
  }
  
  /**
   * Used for assertions. Takes the first stored throwable, walks its cause chain and
   * throws the deepest assertion error found there, or the throwable itself if there is none.
   * All stored throwables are cleared before throwing.
   * @return true if no exception were thrown.
   * @throws Throwable if an exception was stored.
   */
  public synchronized static boolean checkForThrowable() throws Throwable {
    if (errors.size() > 0) {
      Throwable toThrow = errors.remove(0);
      Throwable candidate = toThrow;
      // Each AssertionError found further down the chain replaces the previous pick, so the
      // deepest one wins.
      while ((candidate = candidate.getCause()) != null) {
        if (candidate instanceof AssertionError) {
          toThrow = candidate;
        }
      }
      // Only the first stored throwable is thrown; the rest are discarded so the next check starts
      // empty.
      errors.clear();
      throw toThrow;
    }
    return true;
  }
  
  /** Clears the throwables for a fresh start. */
  public synchronized static void clear() {
    errors.clear();
  }
}

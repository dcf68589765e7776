/*
 * Starts numThreads threads, a count read from the environment with a default of 1, and each one
 * spins forever. The test then joins the threads in order. Because no thread ever finishes, the
 * first join blocks until the process is killed.
 */
package com.bradato.app.performance;

import org.junit.Test;

public class BusyThreads {

  @Test
  public void singleThread() throws InterruptedException {
    String val = System.getenv("numThreads");
    if (val == null) {
      val = "1";
    }
    // Unlike safeEnv in the other tests here, a non-integer value throws NumberFormatException.
    int numThreads = Integer.parseInt(val);
    BusyThread[] bt = new BusyThread[numThreads];
    for (int i = 0; i < numThreads; i++) {
      bt[i] = new BusyThread();
      bt[i].start();
      System.err.println("started thread " + i);
    }
    for (int i = 0; i < numThreads; i++) {
      System.err.println("waiting for thread " + i);
      bt[i].join();
    }
  }


  private class BusyThread extends Thread {
    @Override
    public void run() {
      int j = 0;
      while (true) {
        j++;
      }
    }
  }
}

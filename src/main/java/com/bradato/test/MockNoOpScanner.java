/*
 * Scanner for tests that must control when a crawl begins and ends: start marks itself started,
 * blocks on the start latch, feeds numDocs documents with ids 0 up to numDocs-1, then blocks on
 * the stop latch.
 */
package com.bradato.test;

import com.bradato.connector.AbstractScanner;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.ingest.IngestDocument;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * A simple scanner implementation that waits on a start latch, feeds a fixed
 * number of documents, then waits on a stop latch before exiting.
 *
 */
public class MockNoOpScanner extends AbstractScanner {

  private List<String> testList = null;
  /**
   * No setter exists, so start feeds a single document with id 0.
   */
  private int numDocs = 1;
  /**
   * Both latches default to a count of zero, so each await returns at once.
   */
  private CountDownLatch startLatch = new CountDownLatch(0);
  private CountDownLatch stopLatch = new CountDownLatch(0);
  private volatile boolean started = false;

  /**
   * Set by each constructor so a test can reach an instance created elsewhere; holds only the most
   * recent one.
   */
  private static MockNoOpScanner lastScanner = null;

  public MockNoOpScanner() {
    lastScanner = this;
  }

  public static MockNoOpScanner lastScanner() {
      return lastScanner;
  }

  @Override
  public void start() throws BradatoException {
    started = true;
    try {
      startLatch.await();
    } catch(InterruptedException e) {
      throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION,
          e,
          "Interrupted while starting");
    }

    for(int i = 0; i < numDocs; i++) {
      feed(new IngestDocument("" + i));
    }

    try {
      stopLatch.await();
    } catch(InterruptedException e) {
      throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION,
          e,
          "Interrupted while stopping");
    }
  }

  public List<String> getTestList() {
    return testList;
  }

  public void setTestList(List<String> testList) {
    this.testList = testList;
  }

  public boolean isStarted() {
    return started;
  }

  public CountDownLatch getStartLatch() {
    return this.startLatch;
  }

  public int getStartLatchCount() {
    return (int)this.startLatch.getCount();
  }
  public void setStartLatchCount(int i) {
    // Replaces the latch, so it must be called before start reaches its await; the test then
    // releases start by calling countDown on getStartLatch as many times as the count.
    this.startLatch = new CountDownLatch(i);
  }

  public CountDownLatch getStopLatch() {
    return stopLatch;
  }
  public int getStopLatchCount() {
    return (int)this.stopLatch.getCount();
  }
  public void setStopLatchCount(int i) {
    this.stopLatch = new CountDownLatch(i);
  }
}

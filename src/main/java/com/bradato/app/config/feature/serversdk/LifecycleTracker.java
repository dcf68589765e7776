/*
 * Holds five int counters for lifecycle events; reset sets every one of them back to zero
 * together.
 */
package com.bradato.app.config.feature.serversdk;

class LifecycleTracker {

  int started = 0;
  int afterAieStarted = 0;
  int stopped = 0;
  int invocationCount = 0;
  int allLocalInstanceStarted = 0;
  public void reset() {
    started = 0;
    stopped = 0;
    afterAieStarted = 0;
    invocationCount = 0;
    allLocalInstanceStarted = 0;
  }

}

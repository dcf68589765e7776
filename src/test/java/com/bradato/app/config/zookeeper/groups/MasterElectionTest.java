/*
 * Runs the ZooKeeper election test through JUnitCore and checks that its one test ran and passed,
 * and that the run leaves the AIE_ZOOKEEPER system property unset.
 */
package com.bradato.app.config.zookeeper.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class MasterElectionTest {

  @Test
  public void electionTestRunsAndPasses() {
    Result result = JUnitCore.runClasses(ZooKeeperMasterEngineElectionTest.class);
    assertEquals(1, result.getRunCount());
    assertTrue(String.valueOf(result.getFailures()), result.wasSuccessful());
    assertEquals(null, System.getProperty("AIE_ZOOKEEPER"));
  }
}

/*
 * Checks TestingConfigServer, which runs one shared ZooKeeper test server and publishes its
 * address in the AIE_ZOOKEEPER system property until reset. The nested test runs under
 * CleanupHooksRule and is started through JUnitCore to show that the rule resets the server
 * afterwards.
 */
package com.bradato.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bradato.junit.rules.CleanupHooksRule;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class ServiceTest {

  /** A test guarded by the cleanup rule, run through JUnitCore. */
  public static class GuardedTest {
    /**
     * This rule has to leave AIE_ZOOKEEPER cleared once usesTheServer ends, which the outer test
     * checks.
     */
    @Rule
    public CleanupHooksRule cleanup = new CleanupHooksRule();

    @Test
    public void usesTheServer() {
      assertNotNull(TestingConfigServer.instance());
    }
  }

  @After
  public void reset() throws Exception {
    TestingConfigServer.reset();
  }

  @Test
  public void testingConfigServerRunsZooKeeperUntilReset() throws Exception {
    TestingServer server = TestingConfigServer.instance();
    // A second call returns the running server instead of starting another.
    assertSame(server, TestingConfigServer.instance());
    assertEquals(server.getConnectString(), System.getProperty("AIE_ZOOKEEPER"));
    try (CuratorFramework client = CuratorFrameworkFactory.newClient(System.getProperty("AIE_ZOOKEEPER"), new RetryOneTime(100))) {
      client.start();
      client.create().forPath("/bradato", "cfg".getBytes());
      // Writes and reads back a znode, proving that the published address reaches a live server.
      assertEquals("cfg", new String(client.getData().forPath("/bradato")));
    }
    TestingConfigServer.reset();
    assertNull(System.getProperty("AIE_ZOOKEEPER"));
  }

  @Test
  public void theCleanupRuleResetsTheServerAfterATest() {
    // Runs the guarded test in isolation; afterwards the property must be gone even though nothing
    // here reset it.
    Result result = JUnitCore.runClasses(GuardedTest.class);
    assertTrue(String.valueOf(result.getFailures()), result.wasSuccessful());
    assertNull(System.getProperty("AIE_ZOOKEEPER"));
  }
}

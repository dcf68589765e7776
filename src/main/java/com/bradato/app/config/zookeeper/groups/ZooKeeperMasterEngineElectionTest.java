/*
 * Starts three Curator clients against the shared test ZooKeeper server, each running a
 * LeaderLatch on the same election path, and checks that exactly one holds leadership. It then
 * closes that master and checks that a different latch takes over. waitForSingleMaster does the
 * polling for both checks, and the finally block closes every remaining latch before any client.
 */
package com.bradato.app.config.zookeeper.groups;

import com.bradato.junit.rules.CleanupHooksRule;
import com.bradato.service.TestingConfigServer;

import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.utils.CloseableUtils;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;

/**
 * Master election among several engines over ZooKeeper: exactly one engine is master,
 * and when it leaves, one of the others takes over.
 */
public class ZooKeeperMasterEngineElectionTest {

  /**
   * Every latch must use this one path, because Curator elects a single leader among the latches
   * of a path.
   */
  private static final String ELECTION_PATH = "/bradato/engines/master";
  private static final int ENGINES = 3;
  /**
   * This is the upper bound on each wait. Polling every 50 ms gives up to about 200 checks before
   * the test fails.
   */
  private static final long WAIT_MS = 10000;

  @Rule
  public CleanupHooksRule cleanupHooks = new CleanupHooksRule();

  @Test
  public void oneMasterThenTakeOver() throws Exception {
    String connectString = TestingConfigServer.instance().getConnectString();
    List<CuratorFramework> clients = new ArrayList<CuratorFramework>();
    List<LeaderLatch> engines = new ArrayList<LeaderLatch>();
    try {
      for (int i = 0; i < ENGINES; i++) {
        // RetryOneTime(100) retries a failed ZooKeeper operation once, after 100 ms.
        CuratorFramework client = CuratorFrameworkFactory.newClient(connectString, new RetryOneTime(100));
        clients.add(client);
        client.start();
        // The id tells the latches apart, from engine-0 to engine-2 for three engines.
        LeaderLatch engine = new LeaderLatch(client, ELECTION_PATH, "engine-" + i);
        engines.add(engine);
        engine.start();
      }
      LeaderLatch master = waitForSingleMaster(engines);
      // The master is removed before it is closed, so the second wait polls only the other two and
      // the finally block does not close it a second time.
      engines.remove(master);
      master.close();
      LeaderLatch newMaster = waitForSingleMaster(engines);
      // A closed latch holds no leadership, so the new master must be another latch; assertNotSame
      // compares identity, not equality.
      Assert.assertNotSame(master, newMaster);
    } finally {
      // Latches close before their clients because each latch works through its client's
      // connection.
      for (LeaderLatch engine : engines) {
        CloseableUtils.closeQuietly(engine);
      }
      for (CuratorFramework client : clients) {
        CloseableUtils.closeQuietly(client);
      }
    }
  }

  /**
   * Returns the one latch that holds leadership. It fails the test at once if two or more hold it
   * on any poll, and fails if none holds it within WAIT_MS.
   */
  private static LeaderLatch waitForSingleMaster(List<LeaderLatch> engines) throws InterruptedException {
    long end = System.currentTimeMillis() + WAIT_MS;
    while (System.currentTimeMillis() < end) {
      List<LeaderLatch> masters = new ArrayList<LeaderLatch>();
      for (LeaderLatch engine : engines) {
        if (engine.hasLeadership()) {
          masters.add(engine);
        }
      }
      // This is checked on every poll, not only at the end, so a short-lived double master during
      // the handover is caught too.
      Assert.assertTrue("more than one master: " + masters.size(), masters.size() <= 1);
      if (masters.size() == 1) {
        return masters.get(0);
      }
      Thread.sleep(50);
    }
    // Assert.fail always throws; the return after it is never reached, but the method must still
    // end in one.
    Assert.fail("no master elected");
    return null;
  }
}

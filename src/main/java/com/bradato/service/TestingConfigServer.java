/*
 * Keeps a single ZooKeeper TestingServer per JVM, created lazily and published in the
 * AIE_ZOOKEEPER system property. A cleanup hook registered once shuts it down and clears the
 * property after tests.
 */
package com.bradato.service;

import com.bradato.junit.rules.CleanupHooksRule;
import com.bradato.test.KernelTestUtils;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.curator.test.TestingServer;

public class TestingConfigServer {

  private static TestingServer ts;
  private static boolean hookRegistered = false;
  
  /**
   * Closing clears the property too, so the next instance() call starts a fresh server.
   */
  public static void reset() throws IOException {
    synchronized (TestingConfigServer.class) {
      if (ts != null) {
        ts.close();
        ts = null;
        System.clearProperty("AIE_ZOOKEEPER");
      }
    }
  }

  /**
   * Wraps startup failures as unchecked exceptions. The reset hook is registered only on the first
   * creation.
   */
  public static TestingServer instance() {
    synchronized (TestingConfigServer.class) {
      if (ts == null) {
        try {
          ts = new TestingServer(-1, KernelTestUtils.getTestOutputDirectory(), true);
          System.setProperty("AIE_ZOOKEEPER", ts.getConnectString());
          if (!hookRegistered) {
            CleanupHooksRule.registerAfterHook(new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                reset();
                return null;
              }
            });
            hookRegistered = true;
          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }

    return ts;
  }
}

/*
 * Unwraps a GlobalStateClient down to its AieZooKeeper, recursing through any number of
 * PrefixWrappedAieZooKeeper layers. Any other type, and null, raises IllegalArgumentException.
 */
package com.bradato.app.config.zookeeper;

import com.bradato.global.AieZooKeeper;
import com.bradato.global.GlobalStateClient;
import com.bradato.global.PrefixWrappedAieZooKeeper;

public class ZooTestUtils {
  
  public static final AieZooKeeper getUnderlyingAieZooKeeper(final GlobalStateClient client) {
    if (client instanceof AieZooKeeper) {
      return (AieZooKeeper) client;
    } else if (client instanceof PrefixWrappedAieZooKeeper) {
      return getUnderlyingAieZooKeeper(((PrefixWrappedAieZooKeeper) client).getWrappedClient());
    }
    throw new IllegalArgumentException("Unknown global state client type: " + client);
  }

}

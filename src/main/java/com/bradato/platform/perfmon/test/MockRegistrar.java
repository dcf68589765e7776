/*
 * A metric registrar that forwards every call to a MockServer, which must be set first with
 * setServer. Instance registration goes through the server's poller, so the server must also have
 * been started.
 */
package com.bradato.platform.perfmon.test;

import com.bradato.platform.perfmon.api.MetricRegistrar;
import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.Metric;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.util.RemoteEndpoint;

import java.util.List;

public class MockRegistrar implements MetricRegistrar {

  /**
   * Left null until setServer is called. A registration call before that throws
   * NullPointerException.
   */
  private MockServer server;
  
  /**
   * @return the server
   */
  public MockServer getServer() {
    return server;
  }

  /**
   * @param server the server to set
   */
  public void setServer(MockServer server) {
    this.server = server;
  }

  @Override
  public List<Long> registerMetrics(List<Metric> metrics) {
    return server.registerMetrics(metrics);
  }
  
  @Override
  public List<long[]> registerDerivedMetrics(List<DerivedMetricDefinition> derivedMetricDefs) {
    return server.registerDerivedMetrics(derivedMetricDefs);
  }

  @Override
  public List<Long> registerMetricInstances(RemoteEndpoint endpoints, List<MetricInstance> instances) {
    // getPoller throws IllegalStateException if the server has not been started.
    return server.getPoller().registerMetricInstances(endpoints, instances);
  }
}

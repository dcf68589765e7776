/*
 * Stands in for a metric registrar that stores nothing: every registration returns an empty id
 * list, and only the instance registration checks its input.
 */
package com.bradato.platform.perfmon.api;

import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.Metric;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.util.RemoteEndpoint;

import java.util.Collections;
import java.util.List;

public class MockMetricRegistrar implements MetricRegistrar {

  @Override
  public List<Long> registerMetrics(List<Metric> metrics) {
    return Collections.emptyList();
  }

  @Override
  public List<long[]> registerDerivedMetrics(List<DerivedMetricDefinition> derivedMetricDefs) {
    return Collections.emptyList();
  }
  
  @Override
  public List<Long> registerMetricInstances(RemoteEndpoint endpoints, List<MetricInstance> instances) {
    for (MetricInstance mi : instances) {
      // A CONSTANT metric's instance carries its value in the ".value" dimension, so an instance
      // without it is rejected. Checking stops at the first bad instance.
      if (mi.getMetric().getType() == Metric.Type.CONSTANT && !mi.getDimensions().containsKey(".value")) {
        throw new IllegalArgumentException("Instances of Type.CONSTANT metrics must contain the .value dimension");
      }
    }
    return Collections.emptyList();
  }

}

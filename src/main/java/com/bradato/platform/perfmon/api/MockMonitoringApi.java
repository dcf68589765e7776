/*
 * Keeps an in-memory fake of the monitoring and registration APIs in static collections shared by
 * every instance. A metric's or instance's id is its index in its list, handed out at
 * registration. Tests supply series data with setData under an instance id and read it back
 * through getDataByMetricInstance, which filters it by time. An after-test hook empties all the
 * static state, so ids restart at zero in each test.
 */
package com.bradato.platform.perfmon.api;

import com.bradato.junit.rules.CleanupHooksRule;
import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.Metric;
import com.bradato.platform.perfmon.model.MetricData;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.EventStoreApi;
import com.bradato.sdk.client.SharedClient;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;
import com.bradato.util.RemoteEndpoint;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@SharedClient
public class MockMonitoringApi implements MonitoringApi, MetricRegistrar {

  @SuppressWarnings({ "unused", "hiding" })
  private static final BradatoLogger log = BradatoLogger.getLogger(MockMonitoringApi.class);

  /**
   * A copy-on-write list, so one thread can iterate it while another adds to it.
   */
  public static List<SystemEvent> events = new CopyOnWriteArrayList<SystemEvent>();

  /**
   * These three are guarded by the synchronized methods below. The metricData keys are instance
   * ids, not metric ids.
   */
  private static ArrayList<Metric> metrics = new ArrayList<Metric>();
  private static ArrayList<MetricInstance> metricInstances = new ArrayList<MetricInstance>();
  private static HashMap<Long, MetricData> metricData = new HashMap<>();
  
  // clear the shared static state after each test
  static {
    // Runs once, when the class loads, and clears the events along with the other collections
    // after each test.
    CleanupHooksRule.<Void>registerAfterHook(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        events.clear();
        metrics.clear();
        metricInstances.clear();
        metricData.clear();
        return null;
      }
    });
  }

  @Override
  public List<Metric> listMetrics() {
    // Returns a new empty list, whatever has been registered. Registered metrics are reached only
    // by id or by name.
    return new ArrayList<Metric>();
  }

  @Override
  public List<MetricInstance> listMetricInstances() {
    return new ArrayList<MetricInstance>();
  }

  @Override
  public synchronized Metric getMetric(long id) {
    // The id is the index that registerMetrics returned. An id outside the list makes
    // ArrayList.get throw IndexOutOfBoundsException.
    return metrics.get((int) id);
  }

  @Override
  public synchronized Metric getMetricByName(String name) {
    // A linear scan that returns the first metric with this name, or null if none matches.
    for (Metric m : metrics) {
      if (m.getName().equals(name)) {
        return m;
      }
    }
    return null;
  }

  @Override
  public synchronized MetricInstance getMetricInstance(long id) {
    return metricInstances.get((int) id);
  }

  @Override
  public synchronized List<MetricInstance> getMetricInstanceByName(String name) {
    ArrayList<MetricInstance> res = new ArrayList<MetricInstance>();
    // Matches on the name of each instance's metric, so several instances can come back. No match
    // gives an empty list.
    for (MetricInstance mi : metricInstances) {
      if (mi.getMetric().getName().equals(name)) {
        res.add(mi);
      }
    }
    return res;
  }

  @Override
  public synchronized Map<Long, MetricData> getDataByMetricInstance(Date start, Date end, long period, long... ids) {
    HashMap<Long, MetricData> res = new HashMap<Long, MetricData>();
    for (long id : ids) {
      // Unlike getMetricInstance, this skips an unknown id instead of throwing, so that id has no
      // entry in the result.
      MetricInstance mi = (id >= 0 && id < metricInstances.size()) ? metricInstances.get((int) id) : null;
      if (mi != null) {
        if (mi.getMetric().getType() == Metric.Type.CONSTANT) {
          // for constant metrics, create a fake MetricData from the value in the dimensions
          MetricData md = new MetricData();
          // registerMetricInstances has ensured the dimension exists. A value that is not a number
          // makes parseDouble throw NumberFormatException. Start and end are ignored here. For
          // ".value" "3.5" the result is timestamps [0, now] and values [3.5, 3.5].
          double val = Double.parseDouble(mi.getDimensions().get(".value"));
          md.setTimestamps(new long[] { 0, System.currentTimeMillis() });
          md.setValues(new double[] { val, val });
          res.put(id, md);
        } else {
          // An instance with no setData call has no entry in the result.
          MetricData md = metricData.get(id);
          if (md != null) {
            // The filtered points go into a new object, so the stored series is never cut down by
            // a query.
            MetricData cpy = new MetricData();
            cpy.setMetricInstance(md.getMetricInstance());
            // A null bound means unbounded. The range is half-open, so with points at 100, 200 and
            // 300, start 100 and end 300 keep 100 and 200.
            long st = start != null ? start.getTime() : 0;
            long ed = end != null ? end.getTime() : Long.MAX_VALUE;
            DoubleArrayList newVals = new DoubleArrayList();
            LongArrayList newTs = new LongArrayList();
            for (int i = 0; i < md.getTimestamps().length; i++) {
              long ts = md.getTimestamps()[i];
              if (ts >= st && ts < ed) {
                newVals.add(md.getValues()[i]);
                newTs.add(md.getTimestamps()[i]);
              }
            }
            cpy.setValues(newVals.toDoubleArray());
            cpy.setTimestamps(newTs.toLongArray());
            res.put(id, cpy);
          }
        }
      }
    }
    return res;
  }

  @Override
  public synchronized Map<Long, MetricData> getDataByMetricInstance(Date start, Date end, long period, SummaryType summaryType, long... ids) {
    // The summary type is dropped, and the period is never used on either path.
    return getDataByMetricInstance(start, end, period, ids);
  }

  @Override
  public Map<Long, List<MetricData>> getLastDataByMetric(long... ids) {
    return new HashMap<Long, List<MetricData>>();
  }

  @Override
  public Map<Long, MetricData> getLastDataByMetricInstance(long... ids) {
    return new HashMap<Long, MetricData>();
  }

  @Override
  public Map<Long, DerivedMetricDefinition> getDerivedMetricDefinitions() {
    return new HashMap<Long, DerivedMetricDefinition>();
  }

  @Override
  public Date[] getDataDateRange() {
    // Both ends of the range are the epoch.
    return new Date[] { new Date(0), new Date(0) };
  }

  @Override
  public SystemEvent getEvent(long eventId) {
    try {
      // Events are read from the EventStoreApi service that ServiceFactory returns, not from the
      // static events list. Its checked exception comes back wrapped in a RuntimeException.
      return ((EventStoreApi) ServiceFactory.getService(EventStoreApi.class)).getEvent(eventId);
    } catch (BradatoException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public synchronized List<Long> registerMetrics(List<Metric> list) {
    ArrayList<Long> res = new ArrayList<Long>();
    for (Metric m : list) {
      metrics.add(m);
      // The id is the index just filled. Starting from an empty list, registering two metrics
      // returns [0, 1], and the next single registration returns [2].
      res.add((long) metrics.size() - 1);
    }
    return res;
  }

  @Override
  public List<long[]> registerDerivedMetrics(List<DerivedMetricDefinition> derivedMetricDefs) {
    // Derived metric definitions are not stored.
    return Collections.emptyList();
  }

  @Override
  public synchronized List<Long> registerMetricInstances(RemoteEndpoint endpoints, List<MetricInstance> instances) {
    ArrayList<Long> res = new ArrayList<Long>();
    for (MetricInstance mi : instances) {
      // Each instance is added right after its own check passes. If a later one in the same call
      // fails, the earlier ones stay registered, but their ids are not returned.
      if (mi.getMetric().getType() == Metric.Type.CONSTANT && !mi.getDimensions().containsKey(".value")) {
        throw new IllegalArgumentException("Instances of Type.CONSTANT metrics must contain the .value dimension");
      }
      metricInstances.add(mi);
      res.add((long) metricInstances.size() - 1);
    }
    return res;
  }

  /**
   * Replaces any earlier series for the id. Only non-CONSTANT instances read it.
   */
  public synchronized void setData(long id, MetricData md) {
    metricData.put(id, md);
  }
}

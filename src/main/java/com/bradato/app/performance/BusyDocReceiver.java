/*
 * Ingest load test that feeds DocumentLists through a ContentFeeder into a workflow of
 * busy-waiting document transformers and prints documents per second. Settings are read from
 * environment variables at class load. The test caps threads and adds numStages transformers with
 * numInstances each. It then starts the platform and feeds lists forever until the process is
 * killed. Each list holds docsPerList documents, and every transformer spins busyTime/docsPerList
 * ms per document, so one list costs about busyTime ms per stage. On the way out, the feeder
 * closes first, then the platform shuts down and test state resets.
 */
package com.bradato.app.performance;

import com.bradato.ModelTestUtils;
import com.bradato.TestUtils;
import com.bradato.app.Bradato;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationUtils;
import com.bradato.app.config.Workflow;
import com.bradato.client.ContentFeeder;
import com.bradato.platform.transformer.ingest.AbstractSingleDocumentTransformer;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.util.BradatoLogger;
import com.bradato.util.ObjectUtils;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class BusyDocReceiver {

  private static final BradatoLogger log = BradatoLogger.getLogger(BusyDocReceiver.class);

  private static final int busyTime = safeEnv("busyTime", 1000);
  private static final int numInstances = safeEnv("numInstances", 2);
  private static final int queueSize = 2;
  private static final int numStages = safeEnv("numStages", 1);
  private static final int rateReport = safeEnv("rateReport", 1000);
  private static final int docsPerList = safeEnv("docsPerList", 1);
  private static final boolean http = safeEnv("http", false);
  private static final boolean fileOpen = safeEnv("fileOpen", false);


  /**
   * A missing or non-integer variable falls back to the default, e.g. docsPerList=x gives 1.
   */
  private static int safeEnv(String name, int defaultVal) {
    String val = System.getenv(name);
    if (val == null) {
      return defaultVal;
    }
    try {
      return Integer.parseInt(val);
    } catch (NumberFormatException nfe) {
      return defaultVal;
    }
  }

  /**
   * Boolean variant: an absent variable means the default; otherwise ObjectUtils.parseBoolean
   * decides.
   */
  private static boolean safeEnv(String name, boolean defaultVal) {
    String val = System.getenv(name);
    if (val == null) {
      return defaultVal;
    }
    return ObjectUtils.parseBoolean(val);
  }

  @Test
  public void getBusy() throws BradatoException, IOException {

    // Thread ceiling of one per instance plus one, e.g. 3 for the default of two instances.
    TestUtils.setProperty("performance.maxThreads", "" + (numInstances+1));

    try {

      System.err.println("busytime: " + busyTime);
      System.err.println("numInstances: " + numInstances);
      System.err.println("queueSize: " + queueSize);
      System.err.println("numStages: " + numStages);
      System.err.println("rateReport: " + rateReport);
      System.err.println("docsPerList: " + docsPerList);
      System.err.println("http: " + http);
      System.err.println("fileOpen: " + fileOpen);
      
      Configuration cfg = TestUtils.getBasicIngestConfig();
      cfg.setDefaultMessageQueueSize(queueSize);
      Workflow wf = cfg.addWorkflow("busy");

      for (int i = 0; i < numStages; i++) {

        // Each pass adds another transformer to wf, and each of them gets numInstances instances.
        Component c = ConfigurationUtils.addDocumentTransformer(cfg, wf, "busy", BusyComponent.class);

        c.setNumInstances(numInstances);
      }

      Bradato.getInstance().start(cfg);
      try(ContentFeeder feeder = new ContentFeeder()) {
        // Lists fed below are routed to the busy workflow built above.
        feeder.setIngestWorkflowName("busy");
        int messageCount = 0;
        long startTime = System.currentTimeMillis();
        while(true) { // runs until killed, Ctrl-C

          DocumentList dl = new DocumentList(ModelTestUtils.TEST_CLIENT_ID);
          for (int i = 0; i < docsPerList; i++) {
          // When fileOpen is set, each document first reads the length of build.xml in the working
          // directory; File.length gives 0 if it is absent.
          if (fileOpen) {
            File f = new File("build.xml");
            long len = f.length();
            log.debug("build.xml is %d bytes long", len);
          }
            // IDs combine the list counter in hex with the document index, e.g. list 26, document
            // 3 gives "1a-3", unique within one run.
            dl.add(new IngestDocument(Long.toHexString(messageCount) + "-" + i));
          }
          feeder.feed(dl);

          messageCount++;
          if (messageCount % rateReport == 0) {
            long now = System.currentTimeMillis();
            float secs = (float) ((now-startTime)/1000.0);
            // Documents per second over the latest rateReport lists, e.g. 1000 lists of 1 document
            // in 2.0 s prints 500.
            System.err.println(String.format("********************************* sent %d, %f docs/sec", messageCount, rateReport*docsPerList/secs));
            startTime = now;
          }
        }
      }
    } finally {
      Bradato.getInstance().shutdown();
      TestUtils.resetAll();
    }
  }

  /**
   * Document transformer that mimics busyness.
   */
  public static class BusyComponent extends AbstractSingleDocumentTransformer {

    @Override
    public void processDocument(IngestDocument doc) throws BradatoException {
      long startTime = System.currentTimeMillis();
      String threadName = Thread.currentThread().getName();
      long j = 0;
      // Integer division: busyTime 1000 with docsPerList 3 gives 333 ms, and when docsPerList
      // exceeds busyTime the spin lasts 0 ms.
      while (System.currentTimeMillis() - startTime < busyTime/docsPerList) {
        j++;
      }
      // The loop count j shows how many spins fitted into the busy window.
      log.trace("%s processed doc %s, looped %d times", threadName, doc.getId(), j);
      // Uses the thread name as the field name and stores the start time, so each document records
      // which threads processed it.
      doc.setField(threadName, startTime);
    }
  }
}

/*
 * Load test that drives a FileScanner connector over a directory into an ingest workflow of
 * busy-waiting transformers and waits until the scan finishes. Environment variables set the
 * timing, the instance and stage counts, the directory and the scan queue size. The connector
 * scans filePath for files up to 100000 in size and feeds them to the busy workflow. A
 * MessageForwardingService listens on either an HTTP receiver URI or an in-VM one. After the
 * platform starts, the test starts the connector through ConnectorApi and blocks until it
 * completes, then shuts the platform down in finally.
 */
package com.bradato.app.performance;

import com.bradato.TestUtils;
import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.Bradato;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationUtils;
import com.bradato.app.config.Workflow;
import com.bradato.connector.FileScanner;
import com.bradato.platform.service.MessageForwardingService;
import com.bradato.platform.transformer.ingest.AbstractSingleDocumentTransformer;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.ConnectorApi;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.sdk.ingest.ContentPointer;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.util.ObjectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.junit.Test;

public class BusyFileConnector {

  private static final int busyTime = safeEnv("busyTime", 100);
  private static final int numInstances = safeEnv("numInstances", 1);
  private static final int queueSize = 10;
  private static final int numStages = safeEnv("numStages", 1);
  private static final int rateReport = safeEnv("rateReport", 100);
  private static final int docsPerList = safeEnv("docsPerList", 25);
  private static final boolean http = safeEnv("http", true);
  private static final String filePath = safeEnv("filePath", ".");
  private static final int scanQueueSize = safeEnv("scanQueueSize", 1000);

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
   * String variant: an absent variable gives the default, otherwise the raw value is used
   * unchanged.
   */
  private static String safeEnv(String name, String defaultVal) {
    String val = System.getenv(name);
    if (val == null) {
      return defaultVal;
    }
    return val;
  }

  private static boolean safeEnv(String name, boolean defaultVal) {
    String val = System.getenv(name);
    if (val == null) {
      return defaultVal;
    }
    return ObjectUtils.parseBoolean(val);
  }


  @Test
  public void getBusy() throws BradatoException {

    // One thread per instance plus one spare, so 2 with the default single instance.
    TestUtils.setProperty("performance.maxThreads", "" + (numInstances+1));

    try {

      // The receiver port below is derived from this base port plus the receiver offset.
      int baseport = Platform.instance.baseport();
      System.err.println("busytime: " + busyTime);
      System.err.println("numInstances: " + numInstances);
      System.err.println("queueSize: " + queueSize);
      System.err.println("numStages: " + numStages);
      System.err.println("rateReport: " + rateReport);
      System.err.println("docsPerList: " + docsPerList);
      System.err.println("http: " + http);
      System.err.println("filePath: " + filePath);
      System.err.println("scanQueueSize: " + scanQueueSize);

      Configuration cfg = TestUtils.getBasicIngestConfig();
      cfg.setDefaultMessageQueueSize(queueSize);

      ConnectorDefinition conn = ConfigurationUtils.add(cfg, "fileconn", FileScanner.class);
      // Scanner settings: the wildcard filter, the start directory, and 100000 as the maximum file
      // size.
      conn.setScannerProperty("wildcardFilter", new String[] {"*.*"});
      conn.setScannerProperty("startDirectory", filePath);
      conn.setScannerProperty("maxFileSize", 100000);
      // The connector's feeder sends into the busy workflow created below.
      conn.setFeederProperty("ingestWorkflowName", "busy");
      Component messagerec = cfg.addService("message", MessageForwardingService.class);
      // Default is the remote receiver on localhost at baseport plus the receiver port offset; the
      // in-VM address replaces it when http is false.
      String msgUri = DefaultEndpoints.getRemoteMessageReceiver("localhost", baseport + DefaultEndpoints.Ports.RECEIVER_PORT_OFFSET.getOffset());
      if (!http) {
        msgUri = "avm://message";
      }
      messagerec.addInputUri(msgUri);
      // Passed as a string, while maxFileSize above is set as an int.
      conn.setScannerProperty("scanQueueSize", Integer.toString(scanQueueSize));

      Workflow wf = cfg.addWorkflow("busy");
      Component c = cfg.addTemplate("busy", BusyComponent.class);
      c.setNumInstances(numInstances);
      for (int i = 0; i < numStages; i++) {
        // Each pass appends the busy template again as a document-transformer stage.
        wf.add("busy", StageType.DOCUMENT_TRANSFORMER);				// not the nicest way to do it
      }

      Bradato.getInstance().start(cfg);

      ConnectorApi api = ServiceFactory.getService(ConnectorApi.class);

      // start returns the client id that identifies this connector run; the wait below uses that
      // id.
      UUID clientId = api.start("fileconn");

      // Blocks on this run with a timeout argument of -1; the test finishes only when the call
      // returns.
      api.waitForCompletion(clientId, -1);

    } finally {
      Bradato.getInstance().shutdown();
    }
  }

  /**
   * Document transformer that mimics busyness.
   */
  public static class BusyComponent extends AbstractSingleDocumentTransformer {
    /**
     * Changed only through setLast; when true, processDocument also closes the content stream held
     * in the bytes field.
     */
    private boolean last = false;

    public boolean isLast() {
      return last;
    }

    public void setLast(boolean last) {
      this.last = last;
    }

    @Override
    public void processDocument(IngestDocument doc) throws BradatoException {
      long startTime = System.currentTimeMillis();
      String threadName = Thread.currentThread().getName();
      long j = 0;
      // With the defaults, busyTime 100 divided by docsPerList 25 gives 4 ms of spinning per
      // document.
      while (System.currentTimeMillis() - startTime < busyTime/docsPerList) {
        j++;
      }
      log.trace("%s processed doc %s", threadName, doc.getId());
      doc.setField(threadName, startTime);

      if (last) {
        // Casts the first value of the bytes field to ContentPointer; any other value type fails
        // the cast.
        ContentPointer cp = (ContentPointer) doc.getField("bytes").getFirstValue();
        InputStream is = cp.getStream();
        try {
          is.close();
        } catch (IOException e) {
          // An IOException from close is rethrown wrapped as an unhandled-exception
          // BradatoException.
          throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e, "");
        }
      }
    }
  }
}

/*
 * Load test that pushes string messages through a workflow of busy-waiting components and reports
 * the send rate. Its settings come from environment variables, read once when the class loads. The
 * test caps the thread count and builds a workflow holding numStages copies of one template. It
 * then starts the platform and dispatches messages in an endless loop. The finally block shuts the
 * platform down and resets test state when the loop ends with an exception.
 */
package com.bradato.app.performance;

import com.bradato.TestUtils;
import com.bradato.app.Bradato;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.Workflow;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.StringMessage;
import com.bradato.util.MessageUtils;

import org.junit.Test;

public class BusyBradato {


	private static final int busyTime = safeEnv("busyTime", 1000);
	private static final int numInstances = safeEnv("numInstances", 2);
	private static final int queueSize = 2;
	private static final int numStages = safeEnv("numStages", 1);
	private static final int rateReport = safeEnv("rateReport", 1000);


	/**
	 * A missing or non-integer variable falls back to the default; for example, numStages=abc
	 * yields 1.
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


	@Test
	public void getBusy() throws BradatoException {

	  // One thread per component instance plus one spare: 3 when numInstances is 2.
	  TestUtils.setProperty("performance.maxThreads", "" + (numInstances+1));

		try {
		  
      System.err.println("busytime: " + busyTime);
      System.err.println("numInstances: " + numInstances);
      System.err.println("queueSize: " + queueSize);
			System.err.println("numStages: " + numStages);
			System.err.println("rateReport: " + rateReport);
      
			Configuration cfg = TestUtils.getConfiguration();
			cfg.setDefaultMessageQueueSize(queueSize);
			Workflow wf = cfg.addWorkflow("busy");

			Component c = cfg.addTemplate("busy", BusyComponent.class);
			c.setNumInstances(numInstances);
			for (int i = 0; i < numStages; i++) {
				// Each pass appends the same busy template again, so numStages=3 chains three
				// stages of it.
				wf.add("busy");				// not the nicest way to do it
			}

			Bradato.getInstance().start(cfg);
			int messageCount = 0;
			long startTime = System.currentTimeMillis();
			while(true) { // runs until killed, Ctrl-C

				// The address names the busy template within the busy workflow.
				MessageUtils.dispatch(new StringMessage("1"), "busy.busy");
				messageCount++;
				if (messageCount % rateReport == 0) {
					long now = System.currentTimeMillis();
					// Times only the latest rateReport messages: 1000 messages over 2.5 s prints
					// 400 msgs/sec, then the clock restarts from now.
					float secs = (float) ((now-startTime)/1000.0);
					System.err.println(String.format("********************************* sent %d, %f msgs/sec", messageCount, rateReport/secs));
					startTime = now;
				}
			}
		} finally {
			Bradato.getInstance().shutdown();
			TestUtils.resetAll();
		}
	}

	/**
	 * Component that mimics busyness.
	 */
	public static class BusyComponent extends PlatformComponent {
		@Override
		protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
		  long startTime = System.currentTimeMillis();
		  log.trace("%s: getting busy", Thread.currentThread().getName());
		  long j = 0;
		  // Busy-waits rather than sleeping, so each message holds a CPU for busyTime ms on the
		  // handling thread.
		  while (System.currentTimeMillis() - startTime < busyTime) {
		    j++;
		  }
      log.trace("%s: got busy", Thread.currentThread().getName());
			return msg;
		}
	}
}

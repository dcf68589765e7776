/*
 * Exercises the client-side helpers. The monitor runs as a separate Java process against a stub
 * server or against a port where nothing listens. The scripted input receiver hands out its held
 * answers in order, then falls back to a default class, then fails. The simple sender and
 * processor mocks and a stage loaded through a LibDirectoryFirstClassLoader are checked directly,
 * as is a pass-through mock invocation.
 */
package com.bradato.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.JavaProcess;
import com.bradato.classloader.LibDirectoryFirstClassLoader;
import com.bradato.mule.CapturingMessageProcessor;
import com.bradato.mule.MockInvocation;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.admin.Ping;
import com.bradato.sdk.admin.PingResponse;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.StringMessage;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.server.component.MessageHandlingWorkflowStage;
import com.bradato.stubs.BradatoServerStub;
import com.dorratia.bradato.TestService;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.Test;

public class MessagingTest {

  private static JavaProcess monitor(int serverPort, long timeoutMs) throws Exception {
    // The monitor gets no port of its own, only a base port 3 below the target, so these tests
    // rely on it adding that offset back to reach the given port.
    return JavaProcess.run(null, new byte[0], Arrays.asList("-Dbradato.baseport=" + (serverPort - 3)),
        BradatoMonitor.class.getName(), String.valueOf(timeoutMs));
  }

  @Test
  public void monitorEndsOnceTheServerAnswers() throws Exception {
    BradatoServerStub server = new BradatoServerStub(0);
    server.start();
    try {
      JavaProcess p = monitor(server.getPort(), 10000);
      assertEquals(p.out(), 0, p.exitCode);
      assertTrue(p.out().contains("running!"));
    } finally {
      server.stop();
    }
  }

  @Test
  public void monitorFailsWhenTheTimeRunsOut() throws Exception {
    int port;
    // Opening and closing a socket on port 0 yields a port that was free a moment ago, so nothing
    // should answer there and the monitor must run into its 1500 ms limit.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    JavaProcess p = monitor(port, 1500);
    assertEquals(1, p.exitCode);
    assertTrue(p.out().contains("DONE"));
  }

  @Test
  public void scriptedReceiverAnswersInOrderThenByDefaultThenFails() throws Exception {
    MockBradatoServer server = new MockBradatoServer();
    MockScriptedInputReceiver receiver = new MockScriptedInputReceiver(new StringMessage("first"), new StringMessage("second"));
    receiver.setDefaultClass(PingResponse.class);
    server.addMockInputReceiver("admin", receiver);

    assertEquals(new StringMessage("first"), server.send(new Ping("c1"), "admin", false));
    assertEquals(new StringMessage("second"), server.send(new Ping("c1"), "admin", false));
    // Both held answers are used up, so the third send is answered with a new instance of the
    // default class.
    assertEquals(new PingResponse(), server.send(new Ping("c1"), "admin", false));
    server.dispatch(new Ping("c1"), "admin");
    // The count is 4 because the one-way dispatch is handled and counted like the three sends.
    assertEquals(4, receiver.getMessageProcessed());
    assertEquals(0, receiver.getRemainingMessageCount());

    // Without a default class, an empty receiver has nothing left to answer with and the send must
    // raise BradatoException.
    receiver.setDefaultClass(null);
    try {
      server.send(new Ping("c1"), "admin", false);
      fail("no answer was left");
    } catch (BradatoException e) {
      assertTrue(e.getMessage().contains("No more held messages"));
    }
  }

  @Test
  public void scriptedReceiverChecksTheClientId() throws Exception {
    MockScriptedInputReceiver receiver = new MockScriptedInputReceiver(new StringMessage("answer"), new StringMessage("answer"));
    receiver.setExpectedClientId("client-1");
    assertEquals(new StringMessage("answer"), receiver.handleMessage(new Ping("client-1")));
    try {
      receiver.handleMessage(new Ping("client-2"));
      fail("a wrong client id was accepted");
    } catch (AssertionError e) {
      // The rejected call did not consume an answer: one of the two held messages is still there.
      assertEquals(1, receiver.getRemainingMessageCount());
    }
  }

  @Test
  public void senderAndProcessorMocksDoWhatTheySay() throws Exception {
    MockMessageSender sender = new MockMessageSender();
    assertNull(sender.send(new Ping(null), "any", true));
    // Two counter requests with unrelated arguments, one of them with nulls, must return the very
    // same object.
    assertSame(sender.getCounter(UUID.randomUUID(), new WorkflowQueue()), sender.getCounter(null, null));

    CapturingMessageProcessor processor = new CapturingMessageProcessor();
    PlatformMessage msg = new StringMessage("m");
    assertSame(msg, processor.process(msg));
    assertEquals(Arrays.asList(msg), processor.msgs);
  }

  @Test
  public void testServiceAnswersWithTheClassLoaderOfTestObject() throws Exception {
    ClassLoader previous = Thread.currentThread().getContextClassLoader();
    try (LibDirectoryFirstClassLoader platform = new LibDirectoryFirstClassLoader("stage", previous, null)) {
      // Sharing these types with the parent loader lets the instance loaded through the platform
      // loader be cast to MessageHandlingWorkflowStage here and exchange messages with this test.
      platform.setSystemClasses(new HashSet<String>(Arrays.asList(MessageHandlingWorkflowStage.class.getName(),
          PlatformMessage.class.getName(), StringMessage.class.getName(), Ping.class.getName(),
          BradatoException.class.getName())));
      Thread.currentThread().setContextClassLoader(platform);
      MessageHandlingWorkflowStage stage =
          (MessageHandlingWorkflowStage) platform.loadClass(TestService.class.getName()).newInstance();
      // TestService answers with the name of the loader that loaded it, "stage" here, which proves
      // it was not loaded by the parent.
      assertEquals(new StringMessage("LibDirectoryFirstClassLoader[stage]"), stage.processMessage(new Ping(null)));
    } finally {
      // Restores the thread's previous context loader even when the test fails, so later tests in
      // this thread are not affected.
      Thread.currentThread().setContextClassLoader(previous);
    }
  }

  @Test
  public void mockInvocationRunsTheMessageThroughItsExecution() throws Exception {
    StringMessage msg = new StringMessage("through mule");
    MockInvocation invocation = new MockInvocation(msg, new MockInvocation.PassThruMockExecution());
    // The pass-through execution hands the message back unchanged, so the payload is the same
    // object that went in.
    assertSame(msg, invocation.execute().getPayload());
    assertSame(invocation.getSession(), invocation.getEvent().getSession());
  }
}

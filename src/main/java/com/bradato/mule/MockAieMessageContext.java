/*
 * Records every message sent or dispatched through a message context instead of delivering it, so
 * a test can inspect the messages afterwards. Each send or dispatch method stamps two properties
 * onto the message itself, the delivery type (sync or async) and the destination, and then appends
 * the message to the public messages list. The static helpers read the delivery type back.
 * Synchronous sends return the same message as the reply, and async sends return a context whose
 * response is that message.
 */
package com.bradato.mule;

import com.bradato.AieMessageContext;
import com.bradato.platform.AsyncContext;
import com.bradato.platform.MessageContext;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * An instance of MessageContext delivered to a MessageProcessor expected 
 * to produce "side effects".  This version of MessageContext can be used
 * to interrogate those effects in a unit test.  Note that if you send 
 * mutable platformMessages to this context, platformMessages may be modified
 * at any time and the resulting behavior of any result collected is undefined.
 */
public class MockAieMessageContext extends AieMessageContext {
  // Not part of MessageContext proper, but part of this mock base class.
  public static final boolean wasSynchronouslySent(PlatformMessage m) {
    // Compares the stamped delivery type, so a message passed to sendMessage reports true here,
    // while dispatched or async-sent messages report false.
    return m.getProperty(DELIVERY_TYPE).equals(SYNC);
  }

  public static final boolean wasASynchronouslySent(PlatformMessage m) {
    return m.getProperty(DELIVERY_TYPE).equals(ASYNC);
  }

  /**
   * Property names written onto each message; DEFAULT_DESTINATION is recorded as the destination
   * when the caller names no endpoint.
   */
  private static final String DELIVERY_DESTINATION = "mockContext.delivery.destination";
  private static final String DELIVERY_TYPE        = "mockContext.delivery.type";
  private static final String DEFAULT_DESTINATION  = "mockContext.default.destination";
  private static final String AMENDED_FOR_CYCLES   = "mockContext.amended.for.cycles";
  private static final String SYNC                 = "sync";
  private static final String ASYNC                = "async";

  public MockAieMessageContext() {
    super(null, null, null, false, null);
  }

  // Every message sent or dispatched through this context is recorded here.
  public final List<PlatformMessage> messages = new CopyOnWriteArrayList<>();
  /**
   * Always false, so isSynchronous reports an asynchronous context.
   */
  private final boolean synchronous = false;

  @Override
  public void dispatchMessage(final PlatformMessage p) throws BradatoException {
    // Dispatch counts as async delivery.
    p.setProperty(DELIVERY_TYPE, ASYNC);
    p.setProperty(DELIVERY_DESTINATION, DEFAULT_DESTINATION);
    messages.add(p);
  }

  @Override
  public void dispatchMessage(final PlatformMessage p, String endpointNameUri) throws BradatoException {
    p.setProperty(DELIVERY_TYPE, ASYNC);
    p.setProperty(DELIVERY_DESTINATION, endpointNameUri);
    messages.add(p);
  }

  @Override
  public PlatformMessage sendMessage(final PlatformMessage p,
                    final String endpointName) throws BradatoException {
    // A synchronous send echoes the same message back as the reply, with the stamped properties on
    // it.
    p.setProperty(DELIVERY_TYPE, SYNC);
    p.setProperty(DELIVERY_DESTINATION, endpointName);
    messages.add(p);
    return p;
  }

  @Override
  public PlatformMessage sendMessage(final PlatformMessage p,
                    final String endpoint,
                    final long timeout) throws BradatoException {
    p.setProperty(DELIVERY_TYPE, SYNC);
    p.setProperty(DELIVERY_DESTINATION, endpoint);
    messages.add(p);
    return p;
  }

  @Override
  public AsyncContext sendMessageAsync(
                    final PlatformMessage p,
                    final long timeout) {
    p.setProperty(DELIVERY_TYPE, ASYNC);
    p.setProperty(DELIVERY_DESTINATION, DEFAULT_DESTINATION);
    messages.add(p);
    // The async context's response is the very message just recorded.
    return new MockAsyncContext(this, p);
  }
  
  @Override
  public AsyncContext sendMessageAsync(
                    final PlatformMessage p,
                    final String endpointNameUri,
                    final long timeout) {
      p.setProperty(DELIVERY_TYPE, ASYNC);
      p.setProperty(DELIVERY_DESTINATION, endpointNameUri);
      messages.add(p);
      return new MockAsyncContext(this, p);
    
  }



  @Override
  public boolean isSynchronous() {
    return synchronous;
  }

  @Override
  public String getInboundQueueName() {
    return null;
  }

  @Override
  public void amendForCycles(PlatformMessage platformMessage, String currentStage, String nextStage) {
    //Mock implementation, just set a place holder field
    platformMessage.setProperty(AMENDED_FOR_CYCLES, true);
  }

  /**
   * Async handle that is complete from the moment it is created: both waits return at once,
   * isAvailable is always true, total time is zero, and call and getResponse return the message
   * given at construction.
   */
  private static final class MockAsyncContext implements AsyncContext {
    private final MockAieMessageContext ctx;

    /**
     * Volatile so that a cancel made on one thread is seen by isCanceled on another.
     */
    private volatile boolean cancelled = false;

    private final PlatformMessage response;

    MockAsyncContext(final MockAieMessageContext ctx, final PlatformMessage response) {
      this.ctx = ctx;
      this.response = response;
    }

    @Override
    public MessageContext getContext() {
      return ctx;
    }

    @Override
    public PlatformMessage sendMessage(final PlatformMessage message,
                      final String endpoint,
                      final long timeout) throws BradatoException {
      // Delegates to the outer context, so follow-up sends are recorded in the same messages list
      // and stamped as sync.
      return ctx.sendMessage(message, endpoint, timeout);
    }

    @Override
    public boolean isCanceled() {
      return cancelled;
    }

    @Override
    public void cancel() {
      // Only sets the flag that isCanceled reads; the response stays available afterwards.
      cancelled = true;
    }

    @Override
    public void run() {
      return;
    }

    @Override
    public PlatformMessage call() throws BradatoException {
      return response;
    }

    @Override
    public boolean isAvailable() {
      return true;
    }

    @Override
    public void waitFor() {
    }

    @Override
    public void waitFor(final long timeout) {
    }

    @Override
    public PlatformMessage getResponse() throws BradatoException {
      return response;
    }

    @Override
    public long getTotalTime() {
      return 0;
    }

    @Override
    public PlatformMessage getResponse(long timeout) throws BradatoException {
      return response;
    }
  }
}

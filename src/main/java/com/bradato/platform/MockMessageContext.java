/*
 * Fake message context that records each send and dispatch in one ordered list instead of
 * delivering anything. Every send and dispatch tags the message itself with a delivery type and
 * destination before appending it, and the static helpers read that tag back. Endpoints placed in
 * badDests make the endpoint-taking send and dispatch calls fail. Asynchronous sends return a
 * handle whose response is already available.
 */
package com.bradato.platform;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.esb.PlatformMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A mock message context that records every message sent or dispatched
 * through it, tagging each with its delivery type and destination, so that
 * message handlers and components can be tested.
 */
public class MockMessageContext implements MessageContext {

	/**
	 * Property name used to record the destination of a dispatch
	 */
	private static final String DELIVERY_DESTINATION = "mockContext.delivery.destination";
	
	/**
	 * Property name used to record the type of a dispatch
	 */
	private static final String DELIVERY_TYPE = "mockContext.delivery.type";		
	
	/**
	 * A generic mock-used value used when a destination is not specified but needs to set in
	 * code that is being tested
	 */
	private static final String DEFAULT_DESTINATION = "mockContext.default.destination";	
	
	/**
	 * Property name used to record when an amend for cycle call is made
	 */
	private static final String AMENDED_FOR_CYCLES = "mockContext.amended.for.cycles";
	
	
	private static final String SYNC = "sync";
	private static final String ASYNC = "async";
	
	/**
	 * The ordered set of messages dispatched to this context
	 */
	public final List<PlatformMessage> messages = new CopyOnWriteArrayList<PlatformMessage>();
	/**
	 * Final and false, so isSynchronous always reports asynchronous.
	 */
	private final boolean synchronous = false;	
	/**
	 * Checked only by dispatchMessage with an endpoint and by both sendMessage overloads; the
	 * async send methods and the endpoint-less dispatch ignore it.
	 */
	public final List<String> badDests = new ArrayList<String>();
	
	/**
	 * Reads the tag that the send and dispatch methods set, so it answers only for messages that
	 * went through such a context.
	 */
	public static final boolean wasSynchronouslySent(PlatformMessage msg) {
		return msg.getProperty(DELIVERY_TYPE).equals(SYNC);
	}
	
	public static final boolean wasASynchronouslySent(PlatformMessage msg) {
		return msg.getProperty(DELIVERY_TYPE).equals(ASYNC);
	}
	
	@Override
	public void dispatchMessage(PlatformMessage msg) throws BradatoException {
		// Tags are set on the caller's message object, so sending the same object twice lists it
		// twice, with both entries showing the last tag.
		msg.setProperty(DELIVERY_TYPE, ASYNC);
		msg.setProperty(DELIVERY_DESTINATION, DEFAULT_DESTINATION);
		messages.add(msg);
	}

	@Override
	public void dispatchMessage(PlatformMessage msg, String endpoint)
			throws BradatoException {
		// The throw comes before any tagging, so a rejected message is neither changed nor
		// recorded.
		if (this.badDests.contains(endpoint)) throw new TransportException(TransportError.SEND_ERROR, "Destination does not exist");
		msg.setProperty(DELIVERY_TYPE, ASYNC);
		msg.setProperty(DELIVERY_DESTINATION, endpoint);
		messages.add(msg);
	}

	@Override
	public PlatformMessage sendMessage(PlatformMessage msg, String endpoint)
			throws BradatoException {
		if (this.badDests.contains(endpoint)) throw new TransportException(TransportError.SEND_ERROR, "Destination does not exist");
		msg.setProperty(DELIVERY_TYPE, SYNC);
		msg.setProperty(DELIVERY_DESTINATION, endpoint);
		messages.add(msg);
		// The sent message doubles as the reply, carrying the sync tags just set.
		return msg;
	}

	@Override
	public PlatformMessage sendMessage(PlatformMessage msg, String endpoint,
			long timeout) throws BradatoException {
		if (this.badDests.contains(endpoint)) throw new TransportException(TransportError.SEND_ERROR, "Destination does not exist");
		msg.setProperty(DELIVERY_TYPE, SYNC);
		msg.setProperty(DELIVERY_DESTINATION, endpoint);
		messages.add(msg);
		return msg;
	}

	@Override
	public AsyncContext sendMessageAsync(PlatformMessage msg, long timeout) {
		msg.setProperty(DELIVERY_TYPE, ASYNC);
		msg.setProperty(DELIVERY_DESTINATION, DEFAULT_DESTINATION);
		messages.add(msg);
		return new MockAsyncContext(this, msg);
	}

	@Override
	public AsyncContext sendMessageAsync(PlatformMessage msg, String endpoint,
			long timeout) {
		msg.setProperty(DELIVERY_TYPE, ASYNC);
		msg.setProperty(DELIVERY_DESTINATION, endpoint);
		messages.add(msg);
		return new MockAsyncContext(this, msg);
	}

	@Override
	public boolean isSynchronous() {
		return synchronous;
	}

	@Override
	public String getInboundQueueName() { return null; }
	
	@Override
	public void amendForCycles(PlatformMessage msg, String currentStageName, String destUri) {
		// Stage and destination are ignored; the true flag only shows a test that the call
		// happened.
		msg.setProperty(AMENDED_FOR_CYCLES, true);
	}


	/**
	 * Asynchronous handle whose response is the sent message itself; it never waits, always
	 * reports available and a total time of zero, and cancel only sets a flag that isCanceled
	 * reads.
	 */
	private static final class MockAsyncContext implements AsyncContext {
		
		private final MockMessageContext ctx;
		private volatile boolean cancelled = false;
		private final PlatformMessage response;
		
		MockAsyncContext(MockMessageContext ctx, PlatformMessage response) {
			this.ctx = ctx;
			this.response = response;
		}
		
		@Override
		public MessageContext getContext() { return ctx; }

		@Override
		public PlatformMessage sendMessage(PlatformMessage msg,
				String deliveryStage, long timeout) throws BradatoException {
			// Goes through the owning context, so the message is tagged sync, recorded and subject
			// to badDests.
			return ctx.sendMessage(msg, deliveryStage, timeout);
		}		
		
		@Override
		public boolean isCanceled() {
			return cancelled;
		}

		@Override
		public void cancel() { this.cancelled = true; }

		@Override
		public void run() { }

		@Override
		public PlatformMessage call() throws BradatoException { return response; }

		@Override
		public boolean isAvailable() { return true; }

		@Override
		public void waitFor() { }

		@Override
		public void waitFor(long timeout) { }

		@Override
		public PlatformMessage getResponse() throws BradatoException { return response; }

		@Override
		public long getTotalTime() { return 0; }

		@Override
		public PlatformMessage getResponse(long timeout) throws BradatoException { return response; }

		
	}
}

/*
 * Test doubles that let code expecting a Mule invocation run without a Mule server. MockInvocation
 * wraps a PlatformMessage in a MuleMessage and, when constructed, registers an event view of
 * itself with RequestContext. On execute it hands the payload to a pluggable MockExecution, whose
 * result becomes the returned message. The event view forwards its message, session and
 * synchronous flag to the live invocation, so a MockSession can collect dispatched messages for
 * later checks. getMockDescriptor builds a fixed descriptor whose only configurable parts are its
 * property map, exception listener and pool size.
 */
package com.bradato.mule;

import com.bradato.sdk.esb.PlatformMessage;

import java.beans.ExceptionListener;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.MuleException;
import org.mule.config.PoolingProfile;
import org.mule.impl.MuleDescriptor;
import org.mule.impl.MuleMessage;
import org.mule.impl.RequestContext;
import org.mule.umo.Invocation;
import org.mule.umo.UMOComponent;
import org.mule.umo.UMOEvent;
import org.mule.umo.UMOException;
import org.mule.umo.UMOImmutableDescriptor;
import org.mule.umo.UMOInterceptor;
import org.mule.umo.UMOMessage;
import org.mule.umo.UMOSession;
import org.mule.umo.endpoint.UMOEndpoint;
import org.mule.umo.endpoint.UMOImmutableEndpoint;
import org.mule.umo.lifecycle.InitialisationException;
import org.mule.umo.routing.UMOInboundRouterCollection;
import org.mule.umo.routing.UMONestedRouterCollection;
import org.mule.umo.routing.UMOOutboundRouterCollection;
import org.mule.umo.routing.UMOResponseRouterCollection;
import org.mule.umo.security.UMOCredentials;
import org.mule.umo.security.UMOSecurityContext;
import org.mule.umo.transformer.TransformerException;
import org.mule.umo.transformer.UMOTransformer;

public class MockInvocation extends Invocation {
	
    /**
     * Collects every exception reported to it, in arrival order, in the public list so tests can
     * inspect what a component raised.
     */
    public static class MockExceptionListener implements ExceptionListener {
		public final ArrayList<Exception> exceptions = new ArrayList<Exception>();

		@Override
		public void exceptionThrown(Exception e) {
			exceptions.add(e);
		}
    }

	/**
	 * Stands in for the component's work: it receives the invocation's payload and returns the
	 * message that execute wraps as its result.
	 */
	public interface MockExecution {
		public PlatformMessage execute(PlatformMessage msg) throws UMOException;			
	}
	
	/**
	 * Returns its input unchanged, so execute answers with the very message it was given.
	 */
	public static class PassThruMockExecution implements MockExecution {
		@Override
		public PlatformMessage execute(PlatformMessage msg) { return msg; }		
	}
	
	private final MockExecution execution;
	private final MockSession session;
	/**
	 * The event's isSynchronous reads this at call time, so changing it after construction still
	 * affects the event already registered; it is false unless set.
	 */
	private boolean simulateSynchronous = false;	
	
	/**
	 * Uses a descriptor with one pooled instance, no exception listener and no properties.
	 */
	public MockInvocation(PlatformMessage msg, MockExecution execution) {
		this(msg, execution, getMockDescriptor());
	}
	
	public MockInvocation(PlatformMessage msg, MockExecution execution, UMOImmutableDescriptor descriptor) {
		// The message reaches the superclass wrapped in a fresh MuleMessage, so getMessage later
		// yields that wrapper, not the PlatformMessage itself.
		super(descriptor, new MuleMessage(msg), null);
		this.execution = execution;		
		this.session = new MockSession();
		// Runs in the constructor, so merely creating an invocation makes its event view the
		// current request event, and code under test that looks that event up sees this message
		// and session.
		RequestContext.setEvent(this.getEvent());		
	}
	
	public MockSession getSession() { return session; }
	
	public boolean getSimulateSynchronous() { return this.simulateSynchronous; }
	public void setSimulateSynchronous(boolean set) { simulateSynchronous = set; }

	@Override
	public UMOMessage execute() throws UMOException {		
		// A payload of any other type, or none, leaves payload null, and null is then what the
		// execution receives.
		Object obj = this.getMessage().getPayload();
		PlatformMessage payload = null;
		if (obj instanceof PlatformMessage)
			payload = (PlatformMessage) obj;
		// Whatever the execution returns is wrapped in a new MuleMessage; exceptions thrown by the
		// execution propagate to the caller.
		return new MuleMessage(execution.execute(payload));		
	}

	@Override
	public UMOEvent getEvent() {
		return new UMOEvent() {
			@Override
			public UMOComponent getComponent() { return null; }
			@Override public UMOCredentials getCredentials() { return null; }
			@Override
			public String getEncoding() { return null; }
			@Override
			public UMOImmutableEndpoint getEndpoint() { return null; }
			@Override
			public String getId() { return null; }
			@Override
			public UMOMessage getMessage() { return MockInvocation.this.getMessage(); }
			@Override
			public byte[] getMessageAsBytes() throws UMOException {	return null; }
			@Override
			public String getMessageAsString() throws UMOException {	return null; }
			@Override
			public String getMessageAsString(String encoding) throws UMOException {	return null; }
			@Override
			public OutputStream getOutputStream() {	return null; }
			@Override
			public Object getProperty(String name, boolean exhaustiveSearch) { return null;	}
			@Override
			public Object getProperty(String name, Object defaultValue, boolean exhaustiveSearch) { return null; }
			@Override
			public UMOSession getSession() { return MockInvocation.this.session; }
			@Override
			public int getTimeout() { return 0;	}
			@Override
			public Object getTransformedMessage() throws TransformerException { return null;	}
			@Override
			public byte[] getTransformedMessageAsBytes() throws TransformerException { return null; }
			@Override
			public String getTransformedMessageAsString() throws TransformerException {	return null; }
			@Override
			public String getTransformedMessageAsString(String encoding) throws TransformerException {	return null; }
			@Override
			public boolean isStopFurtherProcessing() { return false; }
			@Override
			public boolean isStreaming() { return false; }
			@Override
			public boolean isSynchronous() { return MockInvocation.this.simulateSynchronous; }
			@Override
			public void setStopFurtherProcessing(boolean stopFurtherProcessing) { }
			@Override
			public void setSynchronous(boolean value) { }
			@Override
			public void setTimeout(int timeout) { }			
		};
	}
	
	/**
	 * Shortcuts to the full factory: an omitted pool size defaults to 1 and an omitted listener to
	 * null.
	 */
	public static MuleDescriptor getMockDescriptor(ExceptionListener exListener, String... props) {
		return getMockDescriptor(1, exListener, props);
	}
	
	public static MuleDescriptor getMockDescriptor(String... props) {
		return getMockDescriptor(1, null, props);
	}
	
	public static MuleDescriptor getMockDescriptor(int maxInstances, String... props) {
		return getMockDescriptor(maxInstances, null, props);
	}

	/**
	 * Builds a descriptor named "mock" in model "mock" whose overridden setters do nothing, so its
	 * name, routers, transformers and endpoints cannot be changed through them;
	 * getExceptionListener reports the listener passed here.
	 */
	public static MuleDescriptor getMockDescriptor(int maxInstances, final ExceptionListener exListener, String... props) {
		MuleDescriptor res = new MuleDescriptor() {
			@Override
			public String getContainer() { return null; }
			@Override
			public String getEncoding() { return null; }
			public ExceptionListener getExceptionListener() { return exListener; }
			public Object getImplementation() { return null; }
			public Class<?> getImplementationClass() throws UMOException {
				return String.class;
			}
			public UMOEndpoint getInboundEndpoint() { return null; }
			@Override
			public UMOInboundRouterCollection getInboundRouter() { return null; }
			@Override
			public UMOTransformer getInboundTransformer() { return null; }
			@Override
			public String getInitialState() { return null; }
			@Override
			public List<?> getInterceptors() { return null; }
			@Override
			public String getModelName() { return "mock"; }
			public String getName() { return "mock"; }
			@Override
			public UMONestedRouterCollection getNestedRouter() { return null; }
			public UMOEndpoint getOutboundEndpoint() { return null; }
			@Override
			public UMOOutboundRouterCollection getOutboundRouter() { return null; }
			@Override
			public UMOTransformer getOutboundTransformer() { return null; }
			// Exposes the inherited properties map directly; because setProperties is a no-op, the
			// loop below fills this map in place.
			@Override
			public Map<?,?> getProperties() { return properties; }
			@Override
			public UMOResponseRouterCollection getResponseRouter() { return null; }
			@Override
			public UMOTransformer getResponseTransformer() { return null; } 
			public String getVersion() { return null; }
			public boolean isSingleton() { return false; }
			public void initialise() throws InitialisationException { }
			public void addInterceptor(UMOInterceptor interceptor) { }
			public void setContainer(String containerName) { }
			public void setEncoding(String encoding) { }
			public void setExceptionListener(ExceptionListener listener) { }
			public void setImplementation(Object reference) { }
			public void setInboundEndpoint(UMOEndpoint endpoint) throws MuleException{ }
			public void setInboundRouter(UMOInboundRouterCollection router) { }
			public void setInboundTransformer(UMOTransformer transformer) { }
			public void setInitialState(String state) { }
			public void setInterceptors(List interceptorList) { }
			public void setModelName(String modelName) { }
			public void setName(String newName) { }
			public void setNestedRouter(UMONestedRouterCollection router) { }
			public void setOutboundEndpoint(UMOEndpoint endpoint) throws MuleException{ }
			public void setOutboundRouter(UMOOutboundRouterCollection router) { }
			public void setOutboundTransformer(UMOTransformer transformer) { }
			public void setProperties(Map newProps) { }
			public void setResponseRouter(UMOResponseRouterCollection router) { }
			public void setSingleton(boolean singleton) { }
			public void setVersion(String ver) { }
			
		};
		// props are name/value pairs; a trailing name without a value is ignored
		int i = 0;
		// For example, props "a", "1", "b" stores a=1, then reads "b", finds no value after it and
		// stops.
		while (i < props.length) {
			String name = props[i++];
			if (i >= props.length) break;
			res.getProperties().put(name, props[i++]);
		}
		// setPoolingProfile is not overridden, so this inherited setter takes effect, and
		// maxInstances sets the profile's maximum of active instances.
		PoolingProfile poolingProfile = new PoolingProfile();
		poolingProfile.setMaxActive(maxInstances);
		res.setPoolingProfile(poolingProfile);
		return res;
	}
	
		
	/**
	 * Session whose only recorded effect is dispatchEvent with a bare message, which appends to
	 * dispatched; the other dispatch overloads and every send do nothing, sends return null, and
	 * isValid always reports false.
	 */
	@SuppressWarnings("rawtypes")
	public static class MockSession implements UMOSession {
		private final ArrayList<UMOMessage> dispatched = new ArrayList<UMOMessage>();
		
		/**
		 * Returns the live list, not a copy, so tests see later dispatches and can clear it
		 * between runs.
		 */
		public ArrayList<UMOMessage> getDispatched() { return dispatched; }

		@Override
		public UMOComponent getComponent() { return null; }
		@Override
		public UMOMessage sendEvent(UMOMessage message) throws UMOException { return null; }
		@Override
		public UMOMessage sendEvent(UMOEvent event) throws UMOException { return null; }
		@Override
		public UMOMessage sendEvent(UMOMessage message, UMOImmutableEndpoint endpoint) throws UMOException { return null; }
		@Override
		public UMOMessage sendEvent(UMOMessage message, String endpointName) throws UMOException { return null; }
		@Override
		public void dispatchEvent(UMOMessage message) throws UMOException { dispatched.add(message); }
		@Override
		public void dispatchEvent(UMOEvent event) throws UMOException { }
		@Override
		public void dispatchEvent(UMOMessage message, UMOImmutableEndpoint endpoint) throws UMOException { }
		@Override
		public void dispatchEvent(UMOMessage message, String endpointName) throws UMOException { }
		@Override
		public UMOMessage receiveEvent(UMOImmutableEndpoint endpoint, long timeout) throws UMOException { return null; }
		@Override
		public UMOMessage receiveEvent(String endpointName, long timeout) throws UMOException { return null; }
		@Override
		public boolean isValid() { return false; }
		@Override
		public void setValid(boolean value) { }
		@Override
		public UMOEvent createOutboundEvent(UMOMessage message, UMOImmutableEndpoint endpoint, UMOEvent previousEvent) throws UMOException { return null; }
		@Override
		public String getId() { return null; }
		@Override
		public void setSecurityContext(UMOSecurityContext context) { }
		@Override
		public UMOSecurityContext getSecurityContext() { return null; }
		@Override
		public void setProperty(Object key, Object value) { }
		@Override
		public Object getProperty(Object key) { return null; }
		@Override
		public Object removeProperty(Object key) { return null; }
		@Override
		public Iterator getPropertyNames() { return null; }
	}
}

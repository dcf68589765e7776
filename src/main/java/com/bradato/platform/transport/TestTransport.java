/*
 * Records messages for the "tst" protocol in memory and delivers nothing. createSender, which
 * getSender also uses, creates one Sender per URI on first use and returns that same Sender on
 * later calls. dispatchMessage and sendMessage append each message to its Sender's list, and
 * getMsgs reads that list back by URI string. Any URI string passed to setInvalidUri makes
 * createSender throw a SEND_ERROR TransportException. Receiver-side methods return null or do
 * nothing. The instance must be registered through registerSelf or registerTestTransport before
 * ClientTransportRegistry can use it.
 */
package com.bradato.platform.transport;

import com.bradato.bus.transport.ManagedTransport;
import com.bradato.bus.transport.SyncronousMessageHandle;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.transport.ClientTransport;
import com.bradato.transport.ClientTransportRegistry;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TestTransport 
    implements ManagedTransport<TestTransport.Sender, TestTransport.Sender>, //Local transports use the same structure for the sender and receiver
               ClientTransport<TestTransport.Sender> {

    /**
     * The synchronized view guards single get/put calls. createSender is synchronized itself, so
     * its check-then-put step creates at most one Sender per URI.
     */
    private final Map<URI, Sender> senders = Collections.synchronizedMap(new HashMap<URI, Sender>());
    /**
     * Entries are compared with uri.toString(), so a string must match the URI's text exactly to
     * count as invalid.
     */
    private final Set<String> invalidUris = Collections.synchronizedSet(new HashSet<String>());

    public static final String PROTOCOL = "tst";

    /**
     * One type serves as both sender and receiver handle. getMsgs returns the live synchronized
     * list, so callers see later additions and must lock the list while iterating it.
     */
    protected static class Sender {
        private final List<PlatformMessage> msgs = Collections.synchronizedList(new ArrayList<PlatformMessage>());
        
        public Sender() {
            super();
        }
        
        public List<PlatformMessage> getMsgs() {
            return msgs;
        }
        
        public void addMsg(PlatformMessage msg) {
            msgs.add(msg);
        }
    }
    
    public static TestTransport registerSelf() {
        return registerTestTransport(new TestTransport());
    }
    
    /**
     * Returns the same instance it registers, so a test keeps a handle for later getMsgs calls.
     */
    public static TestTransport registerTestTransport(TestTransport tt) {
        ClientTransportRegistry.registerTransport(PROTOCOL, tt);
        return tt;
    }
    
    /**
     * Returns the messages recorded for the given uri, or null if the uri is
     * malformed or no sender exists for it.
     */
    public List<PlatformMessage> getMsgs(String uri) {
        URI u = null;
        try {
            u = new URI(uri);
        } catch (URISyntaxException e) {
            return null;
        }
        Sender sender = senders.get(u);
        if (sender == null) return null;
        return sender.getMsgs();
    }
    
    @Override
    public synchronized Sender createSender(URI uri,  boolean synchronous) throws TransportException {
        // This check runs before the lookup, so a URI marked invalid throws even if a Sender was
        // already created for it.
        if (invalidUris.contains(uri.toString())) {
            throw new TransportException(TransportError.SEND_ERROR, "invalid uri: " + uri);
        }
        Sender sender = senders.get(uri);
        if (sender == null) {
            sender = new Sender();
            senders.put(uri, sender);
        }
        return sender;
    }

    @Override
    public void dispatchMessage(PlatformMessage msg, Sender sender)
            throws TransportException {
        sender.addMsg(msg);
    }

    public String getProtocol() {
        return PROTOCOL;
    }

    @Override
    public Sender getSender(URI uri) throws TransportException {
        // Returns the same per-URI Sender as createSender, so messages from either path land in
        // one list.
        return createSender(uri, false);
    }

    @Override
    public PlatformMessage sendMessage(PlatformMessage msg, Sender sender)
            throws TransportException {
        // The recorded message object itself is returned as the response.
        sender.addMsg(msg);
        return msg;
    }

    @Override
    public void stopSender(Sender sender) throws TransportException {
    }

    public void setInvalidUri(String uri) {
        invalidUris.add(uri);
    }

    @Override
    public SyncronousMessageHandle receiveMessage(Sender receiver) throws TransportException {
        // Receiving is not simulated, so both receiveMessage overloads return null.
        return null;
    }

    @Override
    public SyncronousMessageHandle receiveMessage(Sender receiver, long timeout) throws TransportException {
        return null;
    }

    @Override
    public Sender createReceiver(URI uri) throws TransportException {
        return null;
    }

    @Override
    public void prepareReceiver(Sender receiver) throws TransportException {
    }

    public void shutdown() throws TransportException {
    }

    @Override
    public void stopReceiver(Sender receiver) throws TransportException {
    }

    public void setDefaultQueueSize(int size) {        
    }
}

package com.bradato.client;

import com.bradato.AssertUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.WorkflowQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Mocks a combination of the Bradato server MessageReceiverStage message dispatcher and the Client message sender.
 * Packets of type PlatformMessage are deserialized if they are to cross the "wire", just like they would when
 * using a real implementation.
 */
public class MockBradatoServer implements AbstractReceiverClient.ClientMessageSender {

   /**
    * Keyed by exact uri; send or dispatch to an unregistered uri fails with a NullPointerException
    * on the lookup.
    */
   private final Map<String, MockInputReceiver> receivers = new HashMap<String, MockInputReceiver>();
   private final AtomicInteger counter = new AtomicInteger(0);

   
   public void addMockInputReceiver(String uri, MockInputReceiver receiver) {
      // Registering a uri again replaces the earlier receiver.
      this.receivers.put(uri, receiver);
   }
   
   /**
    * Retrieves a configured input receiver.
    */
   public MockInputReceiver getInputReceiver(String uri) {
      return this.receivers.get(uri);
   }
   
   
   public void dispatch(PlatformMessage msg, String uri) throws BradatoException {
      // The message is checked as serializable before delivery, and the receiver's return value is
      // dropped.
      this.receivers.get(uri).handleMessage(AssertUtils.assertSerializable(msg));
   }

   public PlatformMessage send(PlatformMessage msg, String uri, boolean allowNullResponse) throws BradatoException {
      /*
       * Ignore the uris for now. Just store the receivers by whatever we get passed in
       * and then just invoke the 'handleMessage' on whatever is in the map.
       * 
       * We assume that the server side will return a platform message, which we assert
       * is serializable, or null.
       */
      PlatformMessage request = msg == null ? null : AssertUtils.assertSerializable(msg);
      // A null request and a null response both pass through without the serialization check.
      PlatformMessage response = this.receivers.get(uri).handleMessage(request);
      return response == null ? null : AssertUtils.assertSerializable(response);
   }

   @Override
   public void prepareMessageWorkflows(WorkflowQueue wfq, PlatformMessage message) {
      /*
       * Do nothing.
       */
   }
   
   /**
    * Every client id and queue get the same counter, so increments from all clients add up.
    */
   public AtomicInteger getCounter(final UUID clientId, final WorkflowQueue wfq) {
      /*
       * Always start with the same value! This means that any test scripts should start they're counter at
       * 0 not whatever the sub classes secure counters use.
       */
      return this.counter;
   }
   
   /**
    * Represents a mocked InputReceiver that simulates an Bradato server component.
    */
   public static interface MockInputReceiver {
      public PlatformMessage handleMessage(PlatformMessage msg) throws BradatoException;
   }
   
}

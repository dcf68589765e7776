package com.bradato.client;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.WorkflowQueue;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Client message sender that does nothing: dispatch and workflow preparation are no-ops, send
 * always returns null, and every client and queue gets the same counter.
 */
public class MockMessageSender implements AbstractReceiverClient.ClientMessageSender {
   private final AtomicInteger counter = new AtomicInteger(0);

   @Override
   public void dispatch(PlatformMessage msg, String uri) throws BradatoException {
      // do nothing
   }

   @Override
   public PlatformMessage send(PlatformMessage msg, String uri, boolean allowNullResponse) throws BradatoException {
      return null;
   }

   @Override
   public void prepareMessageWorkflows(WorkflowQueue wfq, PlatformMessage message) {
      // do nothing
   }

   @Override
   public AtomicInteger getCounter(UUID clientId, WorkflowQueue wfq) {
      // The same instance, starting at 0, is returned whatever the client id or queue.
      return counter;
   }
}

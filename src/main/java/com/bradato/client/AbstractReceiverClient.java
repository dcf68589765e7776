package com.bradato.client;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.WorkflowQueue;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the clients that talk to the server's message receivers.
 */
public abstract class AbstractReceiverClient {

  /**
   * Carries a client's messages to the server.
   */
  public interface ClientMessageSender {

    void dispatch(PlatformMessage msg, String uri) throws BradatoException;

    PlatformMessage send(PlatformMessage msg, String uri, boolean allowNullResponse) throws BradatoException;

    void prepareMessageWorkflows(WorkflowQueue wfq, PlatformMessage message);

    AtomicInteger getCounter(UUID clientId, WorkflowQueue wfq);
  }
}

package com.bradato.sdk.server.component;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;

/**
 * A workflow stage that the platform hands each message to, and whose answer it sends on.
 */
public interface MessageHandlingWorkflowStage {

  /**
   * The returned message is what the platform sends on.
   */
  PlatformMessage processMessage(PlatformMessage message) throws BradatoException;
}

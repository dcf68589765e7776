package com.bradato.mule;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;

/**
 * A stage of the message bus: processes a message and returns the message to send on.
 */
public interface AieMessageProcessor {

  /**
   * The returned message, not the input, is what goes on down the bus.
   */
  PlatformMessage process(PlatformMessage inputMsg) throws BradatoException;
}

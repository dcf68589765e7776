package com.bradato.mule;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;

import java.util.ArrayList;

/**
 * Test stage that captures the messages it processes and returns them unchanged.
 */
public class CapturingMessageProcessor implements AieMessageProcessor {
  /**
   * Messages are kept in arrival order by reference. A plain ArrayList is not meant for concurrent
   * writers.
   */
  public final ArrayList<PlatformMessage> msgs = new ArrayList<>();

  @Override
  public PlatformMessage process(PlatformMessage inputMsg) throws BradatoException {
    msgs.add(inputMsg);
    return inputMsg;
  }
}

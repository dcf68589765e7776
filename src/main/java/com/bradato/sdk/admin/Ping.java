package com.bradato.sdk.admin;

import com.bradato.sdk.esb.PlatformMessage;

/**
 * Asks the server whether it is running; it answers with a {@link PingResponse}.
 */
public class Ping extends PlatformMessage {

  private static final long serialVersionUID = 1L;

  public Ping(String clientId) {
    super(clientId);
  }
}

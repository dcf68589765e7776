package com.bradato.sdk.admin;

import com.bradato.sdk.esb.PlatformMessage;

/**
 * The server's answer to a {@link Ping}.
 */
public class PingResponse extends PlatformMessage {

  private static final long serialVersionUID = 1L;
}

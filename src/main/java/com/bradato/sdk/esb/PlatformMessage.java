package com.bradato.sdk.esb;

import java.io.Serializable;

/**
 * Base of the messages that travel between the clients and the platform's stages.
 */
public class PlatformMessage implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String clientId;

  public PlatformMessage() {
    this(null);
  }

  public PlatformMessage(String clientId) {
    this.clientId = clientId;
  }

  /**
   * @return the id of the client that sent the message, or null
   */
  public String getClientId() {
    return clientId;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    PlatformMessage other = (PlatformMessage) obj;
    return clientId == null ? other.clientId == null : clientId.equals(other.clientId);
  }

  @Override
  public int hashCode() {
    return getClass().hashCode() * 31 + (clientId == null ? 0 : clientId.hashCode());
  }
}

/*
 * A message that carries one string and is compared by its class, client id and string.
 */
package com.bradato.sdk.esb;

/**
 * A message that carries a string.
 */
public class StringMessage extends PlatformMessage {

  private static final long serialVersionUID = 1L;

  private final String string;

  public StringMessage(String string) {
    this.string = string;
  }

  @Override
  public boolean equals(Object obj) {
    // super.equals has already checked the class, so the cast holds; the client id is always null
    // here, so only the strings decide.
    return super.equals(obj) && (string == null ? ((StringMessage) obj).string == null
        : string.equals(((StringMessage) obj).string));
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + (string == null ? 0 : string.hashCode());
  }
}

package com.bradato.sdk.server.udf;

/**
 * Collects the values that a user-defined field evaluates to.
 */
public interface OutputValue {

  /**
   * Each call adds one more value, so a field can evaluate to several values.
   */
  void addInteger(int value);

  void addString(String value);
}

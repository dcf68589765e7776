package com.bradato.sdk.server.udf;

/**
 * The values of one argument of a user-defined field.
 */
public interface InputValue {

  /**
   * Valid indexes for the getters run from 0 to size() - 1.
   */
  int size();

  int getInteger(int index);

  String getString(int index);
}

package com.bradato.sdk.search.fields;

/**
 * A user-defined field as the engine configures it: the evaluator reads its extra parameters.
 */
public interface UserDefinedField {

  /**
   * @return the integer value of the named parameter, or defaultValue when it is not given
   */
  int getParameter(String name, int defaultValue);
}

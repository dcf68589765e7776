package com.bradato.sdk.server.udf;

import com.bradato.sdk.search.fields.UserDefinedField;

/**
 * Computes the values of a user-defined field. The engine creates it by class name, configures it
 * once with the field's arguments, then evaluates it for each document.
 */
public interface UserDefinedFieldEvaluator {

  /**
   * @throws IllegalArgumentException when the arguments don't suit the evaluator
   */
  void configure(UserDefinedFieldContext context, UserDefinedField input, ArgumentInfo[] args);

  /**
   * Called once per document, and only after configure has run.
   */
  void evaluate(OutputValue output, InputValue[] args);
}

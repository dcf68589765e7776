package com.bradato.sdk.server.udf;

import com.bradato.sdk.schema.SchemaField;

/**
 * Describes one argument of a user-defined field.
 */
public interface ArgumentInfo {

  /**
   * The declared type, which configure can check before any value is read.
   */
  SchemaField.Type getType();
}

package com.bradato.sdk.schema;

/**
 * A field of the index schema.
 */
public class SchemaField {

  /**
   * The types of value that a field holds.
   */
  public enum Type {
    INTEGER, STRING
  }
}

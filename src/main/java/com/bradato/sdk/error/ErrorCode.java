package com.bradato.sdk.error;

import java.io.Serializable;

/**
 * Identifies an error: a category and a code within that category.
 */
public class ErrorCode implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String category;
  private final long code;

  public ErrorCode(String category, long code) {
    this.category = category;
    this.code = code;
  }

  @Override
  public String toString() {
    return category + "-" + code;
  }
}

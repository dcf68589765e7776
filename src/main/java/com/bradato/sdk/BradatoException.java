package com.bradato.sdk;

import com.bradato.sdk.error.ErrorCode;

/**
 * Checked exception of the Bradato platform: an error code and a formatted message.
 */
public class BradatoException extends Exception {

  private static final long serialVersionUID = 1L;

  public BradatoException(ErrorCode errorCode, String format, Object... args) {
    this(errorCode, null, format, args);
  }

  public BradatoException(ErrorCode errorCode, Throwable cause, String format, Object... args) {
    super(errorCode + ": " + String.format(format, args), cause);
  }
}

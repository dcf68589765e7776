package com.bradato.sdk.error;

/**
 * Error codes for general platform problems.
 */
public final class PlatformError {

  public static final ErrorCode UNHANDLED_EXCEPTION = new ErrorCode("PLATFORM", 1);

  private PlatformError() {
  }
}

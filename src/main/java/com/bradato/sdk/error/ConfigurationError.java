package com.bradato.sdk.error;

/**
 * Error codes for configuration problems.
 */
public final class ConfigurationError {

  public static final ErrorCode INVALID_CONFIGURATION = new ErrorCode("CONFIGURATION", 1);

  private ConfigurationError() {
  }
}

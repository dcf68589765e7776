/*
 * Declares the platform's logging calls: each takes a message and its parameters, and warnings and
 * errors also take an ErrorCode. The isXEnabled checks let callers skip building costly
 * parameters.
 */
package com.bradato.sdk.server.util;

import com.bradato.sdk.error.ErrorCode;

/**
 * The platform's logger: messages are format strings with their arguments.
 */
public interface AieLogger {

  void trace(String msg, Object... params);

  void debug(String msg, Object... params);

  void debug(Throwable t, String msg, Object... params);

  void info(String msg, Object... params);

  void warn(ErrorCode logMessageType, Throwable t, String msg, Object... params);

  void warn(ErrorCode logMessageType, String msg, Object... params);

  void error(ErrorCode logMessageType, String msg, Object... params);

  void error(ErrorCode logMessageType, Throwable t, String msg, Object... params);

  boolean isTraceEnabled();

  boolean isInfoEnabled();

  boolean isDebugEnabled();
}

package com.bradato.agent;

/**
 * Result of a node startup attempt.
 */
public class NodeStartupResult {
  /**
   * All three fields start null and stay null unless the startup waiter reports a value.
   */
  private Exception exception = null;
  /**
   * A null exit code means the process had not died when the waiter stopped.
   */
  private Integer exitCode = null;
  private String standardError;

  /**
   * Get the standard error output of the node.  May be null.
   * 
   * @return error output or null
   */
  public String getStandardError() {
    return standardError;
  }

  /**
   * Set the standard error output.
   * @param standardError the error output
   * @see #getStandardError()
   */
  public void setStandardError(String standardError) {
    this.standardError = standardError;
  }

  /**
   * Get an exception.  Will be non-null if an error occurred during startup.
   * @return an exception or null
   */
  public Exception getException() {
    return exception;
  }

  /**
   * Set an exception.
   * @param exception the exception
   * @see #getException()
   */
  public void setException(Exception exception) {
    this.exception = exception;
  }

  /**
   * Get the exit code.  Will be non-null if the process died during startup.
   * @return the exit code or null
   */
  public Integer getExitCode() {
    return exitCode;
  }
  /**
   * Set the exit code.
   * @param exitCode the exit code
   * @see #getExitCode()
   */
  public void setExitCode(Integer exitCode) {
    this.exitCode = exitCode;
  }
}

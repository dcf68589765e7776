package com.bradato.commandline;

import com.bradato.sdk.BradatoException;

/**
 * A task run from the command line.
 */
public interface BradatoRunnable {

  /**
   * @return the exit code
   */
  int run() throws BradatoException;
}

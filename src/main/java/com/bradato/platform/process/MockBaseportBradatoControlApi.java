/*
 * Serves only the local base port, which it reads from the shared Platform.instance on each call;
 * the configuration-manager and command-line-argument hooks refuse every call.
 */
package com.bradato.platform.process;

import com.bradato.admin.api.model.config.ConfigurationManager;
import com.bradato.app.BradatoControlApi;
import com.bradato.sdk.BradatoException;
import com.bradato.service.Platform;

import org.apache.commons.cli.Options;

/**
 * A mock BradatoControlApi that only implements Baseport.
 */
public class MockBaseportBradatoControlApi implements BradatoControlApi {
  /* (non-Javadoc)
   * @see com.bradato.app.BradatoControlApi#createConfigurationManager(boolean)
   */
  @Override
  public ConfigurationManager createConfigurationManager(boolean starting)
      throws BradatoException {
    // This throws the unchecked UnsupportedOperationException, not the declared BradatoException,
    // so callers catching BradatoException will not catch it.
    throw new UnsupportedOperationException();
  }
  
  /* (non-Javadoc)
   * @see com.bradato.app.BradatoControlApi#addArguments(org.apache.commons.cli.Options)
   */
  @Override
  public void addArguments(Options options) {
    throw new UnsupportedOperationException();
  }
  
  /* (non-Javadoc)
   * @see com.bradato.app.BradatoControlApi#getLocalBasePort()
   */
  @Override
  public int getLocalBasePort() throws BradatoException {
    // Nothing is cached here, so the port is whatever the platform singleton reports at call time.
    return Platform.instance.baseport();
  }
}

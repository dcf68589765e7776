/*
 * start emits no documents and just blocks the calling thread for about ten seconds; an interrupt
 * ends the wait early and is logged, not rethrown.
 */
package com.bradato.connector;

import com.bradato.sdk.BradatoException;

public class LongRunningConnector extends AbstractScanner {

    @Override
    public void start() throws BradatoException {
        try {
            Thread.sleep(10 * 1000);
        } catch (InterruptedException e) {
            log.info("Interrupted!!!!");
            log.ignoreException(e);
        }
    }
}

package com.bradato.connector;

import com.bradato.connector.visitor.TreeNode;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConnectorError;

/**
 * This connector will pause of one second between each document and
 * for any failure of the connector.
 */
public class DelayConnector extends FileScanner{

    /**
     * Pauses one second after every file, failed or not; a failure is rethrown only after the
     * pause.
     */
    @Override
    protected void crawlFile(TreeNode file) throws BradatoException {
        try{
            super.crawlFile(file);
        } catch (BradatoException e) {
            try {
                Thread.sleep(1000);
                throw e;
            } catch (InterruptedException ex) {
                // An interrupt during that pause replaces the original failure.
                throw new BradatoException(ConnectorError.CRAWL_FILE_FAILED,ex,ex.getMessage());
            }
        }
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            throw new BradatoException(ConnectorError.CRAWL_FILE_FAILED,e, e.getMessage());
        }
    }
}

/*
 * start feeds numDummyDocs documents with ids "0", "1" and so on, each carrying a date field set
 * to the current time; the default of 0 feeds nothing.
 */
package com.bradato.connector;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConnectorError;
import com.bradato.sdk.ingest.IngestDocument;

import java.util.Date;

/**
 * This connector emits n dummy documents
 */
public class NoOpConnector extends AbstractScanner {

    private long numDummyDocs = 0;

    @Override
    public void start() throws BradatoException {
        log.info("Called crawl");
        int i = 0;

        while (i < numDummyDocs) {
            IngestDocument doc = new IngestDocument("" + i);
            doc.setField("date", new Date());
            try {
                this.feed(doc);
                i++;
            } catch (Exception e) {
                throw new BradatoException(ConnectorError.SEND_TO_CONSUMER_ERROR, e, "Error sending docs");
            }
        }
    }

    public long getNumDummyDocs() {
        return this.numDummyDocs;
    }

    public void setNumDummyDocs(long ndd) {
        this.numDummyDocs = ndd;
    }

}

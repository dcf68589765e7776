/*
 * Wraps the loader description of a TestObject, made once with the scanner, in one ingest document
 * fed on start.
 */
package com.dorratia.bradato;

import com.bradato.connector.AbstractScanner;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.IngestDocument;

public class TestScanner extends AbstractScanner
{
    private TestObject obj = new TestObject();

    @Override
    public void start() throws BradatoException
    {
        // Each start call reuses the same field instance, so repeated starts report the same
        // loader.
        IngestDocument doc = new IngestDocument(obj.toString());
        feed(new IngestDocument[]{doc});
    }
}

/*
 * Holds the client id, document id, result code and elapsed time of the most recent document, for
 * tests to read back as a map. Each field is volatile and overwritten on every call, so while
 * documents run concurrently a single read can mix values from different documents.
 */
package com.bradato.sysstate;

import com.bradato.platform.util.PlatformContext;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.util.BaseTypesMap;

import java.util.UUID;

public class TestMetricsCollector implements MetricsCollector {

    private volatile UUID clientId = null;
    private volatile String docId = null;
    private volatile String resultCode = null;
    private volatile long time = -1;

    @Override
    public void startProcessingDocument(final PlatformMessage msg, final IngestDocument doc) {
        clientId = msg.getClientId();
    }

    @Override
    public void stopProcessingDocument(final PlatformMessage msg, final IngestDocument doc, final long timeSpentProcessingDocument) {
        docId = doc.getId();
        resultCode = PlatformContext.get().getProcessingResult().getCode(doc.getId()).name();
        time = timeSpentProcessingDocument;
    }

    @Override
    public BaseTypesMap<String, Object> getCollectedMetrics() {
        final BaseTypesMap<String, Object> map = new BaseTypesMap<String, Object>();
        map.put("docId", docId);
        map.put("code", resultCode);
        // Throws NullPointerException if no startProcessingDocument call has happened yet, because
        // clientId starts as null.
        map.put("clientId", clientId.toString());
        map.put("time", time);
        return map;
    }

    /**
     * Recorded values stay in place until the next document overwrites them.
     */
    @Override
    public void clearCollectedMetrics() {
    }
}

/*
 * Records documents and bulk updates in memory so that callers can inspect afterwards what was
 * sent. Both feed methods pass each document to addDocumentInternal, which appends it to an
 * ordered list and indexes it by id. deleteByQuery does not delete anything; it builds a delete
 * bulk update and records it through bulkUpdate. Message grouping is tracked only by whether
 * currentGroupId is set, so start and end calls must alternate. clear resets all of this state.
 */
package com.bradato.test;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.DocumentOutputClient;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.security.BradatoAcl;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.BradatoPrincipalKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An implementation of {@link DocumentOutputClient} that can be used for testing.
 * Documents and bulk updates sent through this client are kept in memory so tests can inspect them.
 */
public class MockIngestClient implements DocumentOutputClient {
    /**
     * Keeps every non-null document in feed order, duplicates included; getDocumentsSent returns
     * its size.
     */
    private final List<IngestDocument> docList = Collections.synchronizedList(new ArrayList<>());
    private final List<BulkUpdate> bulkList = new ArrayList<>();
    /**
     * Holds the latest document for each id, so it can have fewer entries than docList. For
     * example, feeding two documents with id "a" gives a count of 2 but one map entry, which holds
     * the second document.
     */
    private final Map<String, IngestDocument> idToDocMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Null means no group is open; any non-null value means a group is in progress.
     */
    private String currentGroupId = null;

    /**
     * Not implemented.
     */
    @Override
    public void delete(final String... ids) throws BradatoException {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Not implemented.
     */
    @Override
    public void delete(final Collection<String> ids) throws BradatoException {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public void deleteByQuery(final String queryWorkflows, final Query query) throws BradatoException {
        // Builds a delete-mode update that carries the single workflow name and the query, then
        // records it like any other bulk update so it appears in getBulkList.
        BulkUpdate delete = new BulkUpdate(null);
        delete.setDocumentMode(DocumentMode.DELETE);
        delete.setQueryWorkflowQueue(new String[] { queryWorkflows });
        delete.setQuery(query);
        bulkUpdate(delete);
    }

    @Override
    public void bulkUpdate(final BulkUpdate message) {
        // The message is stored as given, with no null check or validation.
        bulkList.add(message);
    }

    @Override
    public void feed(final IngestDocument... docs) throws BradatoException {
        // Null entries are skipped by addDocumentInternal, but a null array throws
        // NullPointerException here.
        for (IngestDocument doc : docs) {
            addDocumentInternal(doc);
        }
    }

    @Override
    public void feed(final Iterable<IngestDocument> docs) throws BradatoException {
        for (IngestDocument doc : docs) {
            addDocumentInternal(doc);
        }
    }

    @Override
    public long getDocumentsSent() {
        // Nulls that were skipped are not counted, and refeeding the same id counts again.
        return this.docList.size();
    }

    @Override
    public boolean isMessageGroupInProgress() {
        return this.currentGroupId != null;
    }

    /**
     * Starts a message group.
     * @see DocumentOutputClient#startMessageGroup()
     */
    @Override
    public void startMessageGroup() throws BradatoException {
        if (isMessageGroupInProgress()) {
            throw new IllegalStateException("Message group " + this.currentGroupId + " is already in process");
        }
        // The random id is only tested for presence and shown in the error message.
        this.currentGroupId = UUID.randomUUID().toString();
    }

    /**
     * Ends a message group.
     * @see DocumentOutputClient#endMessageGroup()
     */
    @Override
    public void endMessageGroup() throws BradatoException {
        if (!isMessageGroupInProgress()) {
            throw new IllegalStateException("No message group is in progress");
        }
        this.currentGroupId = null;
    }

    /**
     * Not implemented.
     */
    @Override
    public void feed(final IngestDocument doc, final BradatoAcl acl) throws BradatoException {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Not implemented.
     */
    @Override
    public void feed(final BradatoPrincipal principal) throws BradatoException {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Not implemented.
     */
    @Override
    public void deletePrincipal(final BradatoPrincipalKey key) throws BradatoException {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Adds the document to the list first and then maps it by id, so a later document with the
     * same id replaces the earlier one in the map.
     */
    private void addDocumentInternal(final IngestDocument doc) {
        if (doc == null) {
            return;
        }
        this.docList.add(doc);
        this.idToDocMap.put(doc.getId(), doc);
    }

    public boolean containsDocumentWithId(final String docId) {
        return this.idToDocMap.containsKey(docId);
    }

    public IngestDocument getDocumentWithId(final String docId) {
        return this.idToDocMap.get(docId);
    }

    /**
     * Access the list of all documents fed.
     * @return The list of documents.
     */
    public List<IngestDocument> getDocumentList() {
        // Read-only view of the live list, so documents fed later also show up through it.
        return Collections.unmodifiableList(this.docList);
    }

    /**
     * Access the list of all bulk updates sent.
     * @return The list of bulk updates.
     */
    public List<BulkUpdate> getBulkList() {
        return Collections.unmodifiableList(this.bulkList);
    }

    /**
     * Reset all state of this client to as if nothing has been sent via it.
     */
    public void clear() {
        // Also closes any open group, so startMessageGroup succeeds after clear even if
        // endMessageGroup was never called.
        this.currentGroupId = null;
        this.docList.clear();
        this.bulkList.clear();
        this.idToDocMap.clear();
    }
}

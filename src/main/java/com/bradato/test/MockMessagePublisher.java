/*
 * Records what a scanner publishes so tests can inspect and assert on it. Fed documents go into
 * the last DocumentList in saved, and message groups split that list: startMessageGroup opens a
 * list tagged with a new group id unless the last one is still empty, and endMessageGroup appends
 * a fresh list for later feeds. getDocs and the field and id assertions look only at the first
 * list, while getDocCount, assertDocCount and getDocumentsPublished sum every list. The principal
 * and ACL feed methods build documents and pass them through feed, so they are stored and counted
 * the same way.
 */
package com.bradato.test;

import com.bradato.connector.MessagePublisher;
import com.bradato.connector.Scanner;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.InputStreamBuilder;
import com.bradato.sdk.error.ConnectorError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.GroupedMessageId;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.ContentPointer;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.security.BradatoAcl;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.BradatoPrincipalKey;
import com.bradato.sdk.security.SecurityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import junit.framework.Assert;

/**
 * Test class for localized scanner tests.  Records fed documents, deletes,
 * delete-by-queries and bulk updates so tests can assert on them.
 *
 *
 */
public class MockMessagePublisher implements MessagePublisher {

  public static MockMessagePublisher setup(Scanner scanner) {
    return null;
  }

  /**
   * Never empty: the constructor and reset each add a list, and feed, startMessageGroup and
   * toString read from it without checking size. E.g. feed 2 docs, start a group, feed 3, end it:
   * sizes are 2, 3 and 0, getDocCount is 5, but getDocs holds 2.
   */
  ArrayList<DocumentList> saved = new ArrayList<DocumentList>();
  List<String> deletedIds = new ArrayList<String>();
  List<Query> deleteQueries = new ArrayList<Query>();
  ArrayList<BulkUpdate> bulkUpdates = new ArrayList<BulkUpdate>();

  /**
   * Non-null exactly while a group is open; isMessageGroupInProgress tests only this field.
   */
  String currentGroup = null;

  /**
   * Only ever set to true; reset leaves it set.
   */
  boolean throwBradatoExceptionCrawlStopFromFeed = false;

  private boolean stopped = false;

  /**
   * -1 turns the limit off; any value of zero or more is checked after each feed.
   */
  private int maxDocs = -1;
  /**
   * Counts fed documents whose mode is DELETE; reset sets it back to zero.
   */
  private int numOfDelModeDocuments = 0;
  public boolean isStopped() {
    return stopped;
  }

  public boolean isThrowBradatoExceptionCrawlStopFromFeed() {
    return throwBradatoExceptionCrawlStopFromFeed;
  }

  public void setThrowBradatoExceptionCrawlStopFromFeed() {
    this.throwBradatoExceptionCrawlStopFromFeed = true;
  }


  public MockMessagePublisher() {
    saved.add(new DocumentList());
  }

  public ArrayList<DocumentList> getSavedDocs() {
    return saved;
  }

  public ArrayList<BulkUpdate> getBulkUpdates() {
    return bulkUpdates;
  }

  public DocumentList getDocs() {
    return saved.get(0);
  }

  @Override
  public void delete(String queryWorkflow, Query query) throws BradatoException {
    deleteQueries.add(query);
  }

  @Override
  public void bulkUpdate(BulkUpdate message) throws BradatoException{
    bulkUpdates.add(message);
  }

  @Override
  public void delete(String... docId) throws BradatoException {
    for(String s : docId) {
      deletedIds.add(s);
    }
  }

  @Override
  public void feed(IngestDocument ... docs) throws BradatoException {
    if (this.isThrowBradatoExceptionCrawlStopFromFeed()) {
      // Thrown before anything is stored, so the documents in this call are not kept.
      throw new BradatoException(ConnectorError.CRAWL_STOPPED, "PLAT-13788 - Feed throws indication of crawl stopped " );
    }
    DocumentList dl = saved.get(saved.size() - 1);
    for(IngestDocument doc : docs){
      if (doc.getMode().equals(DocumentMode.DELETE)){
        this.numOfDelModeDocuments++;
      }
      dl.add(doc);
    }

    // Runs after the documents are added, so the batch that crosses the limit is still saved. E.g.
    // with setMaxDocs(3), feeding 2 and then 2 more throws on the second call with 4 stored; with
    // 0, even an empty feed throws.
    if(maxDocs >= 0 && getDocCount() >= maxDocs) {
      // Check the size of the savedDocs list, and throw an BradatoException if we've reached the max.
      // For example, to ensure a scanner only reads X docs and no more
      throw new BradatoException(ConnectorError.CRAWL_STOPPED, "max docs reached");
    }
  }

  @Override
  public void deletePrincipal(BradatoPrincipalKey key) throws BradatoException {
    feed(SecurityUtils.createDeleteDocument(key));
  }

  @Override
  public void feed(IngestDocument doc, BradatoAcl acl) throws BradatoException {
    feed(SecurityUtils.attachAcl(doc, acl));
  }

  @Override
  public void feed(BradatoPrincipal principal) throws BradatoException {
    feed(SecurityUtils.createIngestDocument(principal));
  }

  @Override
  public ContentPointer put(String id, InputStreamBuilder in) throws BradatoException {
    return makeByteArrayContentPointer(id, in);
  }

  public int getDocCount() {
    int cnt = 0;
    for (DocumentList dl : saved) {
      cnt += dl.size();
    }
    return cnt;
  }

  public List<String> getDeletedIds() {
    return deletedIds;
  }

  public List<Query> getDeleteQueries() {
    return deleteQueries;
  }

  /**
   * Utility method for creating a trivial content pointer
   * that returns the stream of the given InputStreamBuilder.
   *
   * @param id
   * @param in
   * @return a simple ContentPointer implementation
   * @throws BradatoException
   */
  public static ContentPointer makeByteArrayContentPointer(final String id, final InputStreamBuilder in) throws BradatoException {
    // Each getStream call asks the builder for a new stream, turning an IOException into a
    // BradatoException with FAILED_READ; size is reported as -1, last-modified as 0 and there is
    // no external URI.
    return new ContentPointer(){
      public String getId() {
        return id;
      }

      @Override
      public InputStream getStream() throws BradatoException{
        try {
          return in.createInputStream();
        } catch (IOException e) {
          throw new BradatoException(PlatformError.FAILED_READ, e,
              "Failed to create input stream for %s", id);
        }
      }

      @Override
      public String getStoreName() {
        return "mock";
      }
      @Override
      public String getExternalUri() {
        return null;
      }

      @Override
      public long getLastModified() {
        return 0;
      }

      @Override
      public long getSize() {
        return -1;
      }
    };
  }


  public void assertNumOfDelModeDocuments(int count) {
    Assert.assertEquals(count, this.numOfDelModeDocuments);
  }

  public void assertDocCount(int count) {
    Assert.assertEquals(count, getDocCount());
  }

  public void assertDocCount(String message, int count) {
    Assert.assertEquals(message, count, getDocCount());
  }

  public void assertDeletes(int count) {
    Assert.assertEquals(count, deletedIds.size());
  }

  public void assertDeleteByQuery(int count) {
    Assert.assertEquals(count, deleteQueries.size());
  }

  public void assertExpectedFields(String ...fieldNames) {
    // Checks only the first document of the first list.
    ScannerTestUtils.assertExpectedFields(getDocs().get(0), fieldNames);
  }

  public void assertExpectedIds(String ...docIds) {
    ScannerTestUtils.assertExpectedIds(getDocs(), docIds);
  }

  /**
   * deletedIds is given a new list rather than cleared, so a list taken earlier from getDeletedIds
   * keeps its old ids; maxDocs, stopped and the crawl-stop flag are left as they are.
   */
  public void reset() {
    this.deleteQueries.clear();
    this.deletedIds = new ArrayList<String>();
    this.saved.clear();
    saved.add(new DocumentList());
    this.bulkUpdates.clear();
    this.numOfDelModeDocuments = 0;
    this.currentGroup = null;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (getDocs().size() > 0) {
      // The count covers all saved lists, but the lines below show only documents of the first
      // list.
      sb.append("Documents: ").append(getDocCount()).append("\n");
      for (IngestDocument doc : getDocs()) {
        sb.append("  ").append(doc).append("\n");
      }
    }

    if (getDeletedIds().size() > 0) {
      sb.append("Delete IDs: ").append(getDeletedIds().size()).append("\n");
      for (String id : getDeletedIds()) {
        sb.append("  ").append(id).append("\n");
      }
    }

    if (this.deleteQueries.size() > 0) {
      sb.append("Delete By Queries: ").append(getDeleteQueries().size()).append("\n");
      for (Query q : getDeleteQueries()) {
        sb.append("  ").append(q).append("\n");
      }
    }

    return sb.toString();
  }

  @Override
  public void startMessageGroup() {
    if (this.isMessageGroupInProgress()) {
      throw new IllegalStateException("A message group is already in process");
    }
    this.currentGroup = UUID.randomUUID().toString();
    // If nothing was fed since the last list was made, that empty list is reused and tagged
    // instead of adding another.
    DocumentList dl = this.saved.get(this.saved.size() - 1);
    if (dl.size() > 0) {
      // the document list is not empty, so start a new one
      dl = new DocumentList();
      this.saved.add(dl);
    }

    dl.setGroupedMessageId(new GroupedMessageId(this.currentGroup));
  }

  @Override
  public void endMessageGroup() {
    if (this.isMessageGroupInProgress()) {
      // Appends an untagged list so documents fed after the group stay separate from it.
      DocumentList dl = new DocumentList();
      this.saved.add(dl);
      this.currentGroup = null;
    } else {
      throw new IllegalStateException("No message group is in progress");
    }
  }

  @Override
  public boolean isMessageGroupInProgress() {
    return this.currentGroup != null;
  }

  @Override
  public long getDocumentsPublished() {
    return this.getDocCount();
  }

  @Override
  public void clientHeartbeat() throws BradatoException {
    //does nothing
  }

  public void setStopped(boolean stopped) {
    this.stopped = stopped;
  }

  /**
   * For this test publisher, set the maximum number of documents we're willing to see come through
   *
   * @param maxDocsCount
   */
  public void setMaxDocs(int maxDocsCount) {
    this.maxDocs = maxDocsCount;
  }

  @Override
  public boolean waitForCompletion(long time) throws BradatoException {
    //always reports completion
    return true;
  }

  @Override
  public void close() throws IOException {
    //does nothing
  }

  @Override
  public UUID getClientId() {
    return null;
  }

}

/*
 * Stands in for a direct publisher in scanner tests: fed documents go through the inherited
 * preprocessing, get an optional id prefix and the static fields, and are kept in memory, while
 * deletes by id and by query are only recorded for the assert methods.
 */
package com.bradato.test;

import com.bradato.ModelTestUtils;
import com.bradato.connector.DirectMessagePublisher;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.InputStreamBuilder;
import com.bradato.sdk.ingest.ContentPointer;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.search.query.Query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.Assert;

import org.apache.commons.lang.StringUtils;

/**
 * Test class for localized scanner tests.
 *
 *
 */

public class MockDirectMessagePublisher extends DirectMessagePublisher {
  DocumentList savedDocs = new DocumentList(ModelTestUtils.TEST_CLIENT_ID, "");

  List<String> deletedIds = new ArrayList<>();
  int deleteByQueryCount = 0;

  /**
   * Held as the map reference given to setStaticFields, so addStaticField writes into that same
   * map.
   */
  Map<String, Object> mockStaticFields;

  /**
   * Shared by all instances and zeroed by each new one, so it counts documents fed since the
   * latest construction, while getDocumentsPublished counts only this instance's saved documents.
   */
  public static AtomicInteger totalDocsFed = new AtomicInteger();

    public MockDirectMessagePublisher() {
        totalDocsFed.set(0);
    }
  public DocumentList getDocs() {
    return savedDocs;
  }

  /**
   * Asserts that the given id was passed to a delete.
   *
   *
   */
  public void assertDocDeleted(String docId) {
    Assert.assertTrue("docId " + docId + " should have been deleted",
        deletedIds.contains(docId));
  }

  public void assertDocCount(int count) {
    Assert.assertEquals(count, getDocs().size());
  }

  public void assertDeleteByQueryCount(int count) {
    Assert.assertEquals(count, deleteByQueryCount);
  }


  @Override
  public void delete(String queryWorkflow, Query query) throws BradatoException {
    // Only the number of calls is kept; workflow and query are ignored.
    deleteByQueryCount++;
  }

  @Override
  public void delete(String... docIds) throws BradatoException {
    for(String s : docIds) {
      deletedIds.add(s);
    }
  }

  @Override
  public void feed(IngestDocument... docs) throws BradatoException {
    preprocessDocuments(docs);
    for(IngestDocument doc : docs) {
      // docIdPrefix is inherited; e.g. prefix x- turns id 7 into x-7 before the document is saved.
      if(!StringUtils.isBlank(docIdPrefix)) {
        doc.setId(docIdPrefix + doc.getId());
      }

      if (mockStaticFields != null && mockStaticFields.size() > 0) {
        for (Map.Entry<String, ? extends Object> entry : mockStaticFields.entrySet()) {
          // Values are wrapped by IngestFieldValue.valueOf and added in the map's iteration order,
          // which for a map built by addStaticField is insertion order.
          doc.addValue(entry.getKey(), IngestFieldValue.valueOf(entry.getValue()));
        }
      }

      savedDocs.add(doc);

      totalDocsFed.incrementAndGet();
    }
  }

  @Override
  public long getDocumentsPublished() {
    return savedDocs.size();
  }

  @Override
  public ContentPointer put(String id, InputStreamBuilder in) throws BradatoException {
    // Returns a stream-backed pointer, so no content is stored here.
    return MockMessagePublisher.makeByteArrayContentPointer(id, in);
  }

  @Override
  public Map<String, Object> getStaticFields() {
    return this.mockStaticFields;
  }

  @Override
  public void setStaticFields(Map<String, Object> fields) {
    this.mockStaticFields = fields;
  }

  public void addStaticField(String name, Object value) {
    if (mockStaticFields == null) {
      mockStaticFields = new LinkedHashMap<String, Object>();
    }
    mockStaticFields.put(name, value);
  }
}

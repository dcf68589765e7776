/*
 * Publisher that writes one text line to the given PrintStream for each call and keeps no state
 * besides the stream. Feed, delete, put, bulk update and group calls only print their arguments,
 * and the query methods give fixed answers: not stopped, no group in progress, completion reached
 * and no client id.
 */
package com.bradato.test;

import com.bradato.connector.MessagePublisher;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.InputStreamBuilder;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.ContentPointer;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.security.BradatoAcl;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.BradatoPrincipalKey;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Message publisher that prints every call to a PrintStream.
 *
 */
public class MockPrintStreamMessagePublisher implements MessagePublisher {

  @Override
  public void clientHeartbeat() throws BradatoException{
    //does nothing
  }

  @Override
  public boolean isStopped(){
    // Fixed at false, so a scanner using this publisher is never told to stop.
    return false;
  }

  PrintStream out;

  public MockPrintStreamMessagePublisher(PrintStream out) {
    this.out = out;
  }

  @Override
  public void feed(IngestDocument doc, BradatoAcl acl) throws BradatoException {
    out.println("feed doc: " + doc + " with acl: " + acl);
  }

  @Override
  public void feed(BradatoPrincipal principal) throws BradatoException {
    out.println("feed principal: " + principal);
  }

  @Override
  public void deletePrincipal(BradatoPrincipalKey key) throws BradatoException {
    out.println("delete principal: " + key);
  }

  @Override
  public void feed(IngestDocument ... doc) throws BradatoException {
    for(IngestDocument d : doc) {
      // One line per document; an empty array prints nothing.
      out.println("feed doc[]: " + d);
    }
  }

  @Override
  public ContentPointer put(String id, InputStreamBuilder in) throws BradatoException {
    out.println("content feeder put of id: " + id);
    // Returns no pointer, so callers reading content from the result get null.
    return null;
  }

  @Override
  public void delete(String ... docId) throws BradatoException {
    // Arrays.toString puts all ids on one line, e.g. [a, b].
    out.println("delete docid: " + Arrays.toString(docId));
  }

  @Override
  public void delete(String queryWorkflow, Query query) throws BradatoException {
    out.println("delete by query: " + query + " workflow: " + queryWorkflow);
  }

  @Override
  public void bulkUpdate(BulkUpdate message) throws BradatoException {
    out.println("bulk update: " + message);
  }

  @Override
  public void startMessageGroup() throws BradatoException {
    out.println("start message group");
  }

  @Override
  public void endMessageGroup() throws BradatoException {
    out.println("end message group");
  }

  @Override
  public boolean isMessageGroupInProgress() {
    // Stays false even after startMessageGroup, since group calls are only printed.
    return false;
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

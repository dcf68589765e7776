/*
 * Records ingest processing feedback in memory so tests can inspect it afterwards. Each warn,
 * error, debug or fail call appends one entry to the type list and one to the exception list,
 * while formatted messages are stored separately. Document drops record the document id, and
 * getters expose the collected entries.
 */
package com.bradato.test;

import com.bradato.sdk.error.ErrorCode;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.server.component.ingest.ProcessingFeedbackHandler;
import com.bradato.util.BradatoLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MockProcessingFeedbackHandler implements ProcessingFeedbackHandler {

  private static final BradatoLogger log = BradatoLogger.getLogger(MockProcessingFeedbackHandler.class);

  public enum Type {
    WARN, ERROR, DEBUG, FAIL
  }

  /**
   * Every feedback call adds to both types and exceptions, so index i in each list describes the
   * same call.
   */
  private final List<Type> types = new ArrayList<Type>();
  private final List<Throwable> exceptions = new ArrayList<Throwable>();
  /**
   * Only calls with a non-null message add here, so indices can drift from types; for example,
   * fail followed by debug("x") leaves two types but one message.
   */
  private final List<String> messages = new ArrayList<String>();
  private final List<String> dropped = new ArrayList<String>();
  private final List<String> droppedMsg = new ArrayList<String>();

  @Override
  public void warn(IngestDocument doc, Exception e, String message, Object... args) {
    types.add(Type.WARN);
    exceptions.add(e);
    if (message != null) {
      // If the format and args do not match, String.format throws after the type and exception are
      // already added, so no message is stored for that call.
      messages.add(String.format(message, args));
    }
  }

  @Override
  public void error(IngestDocument doc, Exception e, String message, Object... args) {
    types.add(Type.ERROR);
    exceptions.add(e);
    if (message != null) {
      messages.add(String.format(message, args));
    }
  }

  @Override
  public void debug(IngestDocument doc, String message, Object... args) {
    types.add(Type.DEBUG);
    // The null placeholder keeps exceptions aligned with types.
    exceptions.add(null);
    if (message != null) {
      messages.add(String.format(message, args));
    }
  }

  public List<Type> getTypes() {
    return Collections.unmodifiableList(types);
  }

  public List<Throwable> getExceptions() {
    return Collections.unmodifiableList(exceptions);
  }

  public List<String> getMessages() {
    return Collections.unmodifiableList(messages);
  }

  @Override
  public void drop(IngestDocument doc) {
    dropped.add(doc.getId());
    log.info("Dropped doc: %s", doc.getId());
  }

  public List<String> getDropped() {
    // Unlike the other getters, this returns the backing list itself, so it shows later drops.
    return dropped;
  }

  @Override
  public void drop(PlatformMessage message) {
    droppedMsg.add(message.getMessageId().toString());
  }

  @Override
  public void warn(IngestDocument doc, ErrorCode code, Throwable e) {
    types.add(Type.WARN);
    exceptions.add(e);
  }

  @Override
  public void fail(IngestDocument doc, ErrorCode code, Throwable e) {
    types.add(Type.FAIL);
    exceptions.add(e);
  }

}

/*
 * Records every message passed to feed and fakes the audit trail a real ingest would produce, so
 * tests can inspect what was fed and wait on audit status. Each feed call first appends the
 * message to the shared msgs list under its lock. It then writes a CREATED audit straight away
 * through the AuditWriterApi obtained from ServiceFactory. A matching COMPLETED audit is written
 * either at once or later on a small scheduled pool, depending on completionDelay. The getMessage,
 * getMessages and reset methods read or clear the same list under the same lock.
 */
package com.bradato.service;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.SharedClient;
import com.bradato.sdk.client.audit.AuditDetail;
import com.bradato.sdk.client.audit.AuditWriterApi;
import com.bradato.sdk.error.ErrorCode;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.ProcessingResultCode;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.ingest.IngestDocument;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This class is used solely to capture data fed to IngestApi.feed.
 */
@SharedClient
public class MockIngestApi implements IngestApi {

  /**
   * Captured messages in feed order. Every method here locks on this list before touching it, so
   * outside code that reads it directly should do the same or use getMessages.
   */
  public ArrayList<PlatformMessage> msgs = new ArrayList<>();

  /**
   * Daemon threads, so pending delayed audits never keep the JVM from exiting once the tests
   * finish.
   */
  private ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
    Thread t = new Thread(r);
    t.setDaemon(true);
    return t;
  });
  
  public MockIngestApi() throws BradatoException {
    // Nothing here
  }

  /**
   * Delay in milliseconds before COMPLETED audits are written; any value below 1 writes them
   * synchronously inside feed.
   */
  private long completionDelay = 0;
  
  public void feed(PlatformMessage msg) throws BradatoException {
    synchronized(msgs) {
      msgs.add(msg);
    }
    
    //By default we will push the CREATED and COMPLETED audit message immediately upon the call to feed
    AuditWriterApi wapi = (AuditWriterApi)ServiceFactory.getService(AuditWriterApi.class);
    // A DocumentList gets one CREATED/COMPLETED pair per document, tagged with the list's client
    // id. Any other message gets a single pair keyed by its own message id.
    if(msg instanceof DocumentList){
      for(IngestDocument doc : (DocumentList)msg){
        wapi.audit(new MockAuditDetail(msg.getClientId(), doc, ProcessingResultCode.CREATED));
        potentiallyDelayedAudit(new MockAuditDetail(msg.getClientId(), doc, ProcessingResultCode.COMPLETED));
      }
    } else {
      wapi.audit(new MockAuditDetail(msg, ProcessingResultCode.CREATED));
      potentiallyDelayedAudit(new MockAuditDetail(msg, ProcessingResultCode.COMPLETED));
    }
  }

  /**
   * Writes the audit on the calling thread when there is no delay, so a BradatoException reaches
   * the caller of feed. Otherwise it schedules the write once and returns straight away.
   */
  private void potentiallyDelayedAudit(final MockAuditDetail auditDetail) throws BradatoException {
    if(completionDelay < 1) {
      final AuditWriterApi wapi = (AuditWriterApi)ServiceFactory.getService(AuditWriterApi.class);
      wapi.audit(auditDetail);
    } else {
      
      // The writer is looked up again when the task runs, and failures are only printed because no
      // caller is left to throw to. Calling reset does not cancel tasks that are already
      // scheduled.
      executor.schedule(
          () -> {
            try {
              ((AuditWriterApi)ServiceFactory.getService(AuditWriterApi.class)).audit(auditDetail);
            } catch(BradatoException ex) {
              ex.printStackTrace();
            }
          }, 
          completionDelay, 
          TimeUnit.MILLISECONDS
      );
    }
  }

  /**
   * Plain audit record with public fields. The error getters always return null, seq stays -1
   * unless a test sets it, and component defaults to "mock".
   */
  public static class MockAuditDetail implements AuditDetail{
    public long seq = -1;
    public Date date;
    public UUID clientId;
    public String id;
    public String msgClass;
    public ProcessingResultCode code;
    public String node;
    public UUID correlationId;
    public DocumentMode docMode;
    public String component = "mock";
    public String parent;
    public String ancestor;

    public MockAuditDetail(){
      // Empty
    }

    /**
     * Per-document audit: the id and correlation id come from the document, and the message class
     * is left null.
     */
    public MockAuditDetail(UUID clientId, IngestDocument doc, ProcessingResultCode code){
      this.date = new Date();
      this.clientId = clientId;
      this.correlationId = doc.getCorrelationId();
      this.id = doc.getId();
      this.code = code;
      this.msgClass = null;
      this.node = Platform.instance.getNodeName();
      this.docMode = doc.getMode();
    }

    /**
     * Per-message audit: the id is the message id as a string, the message class is the concrete
     * runtime class, and the correlation id and document mode are null.
     */
    public MockAuditDetail(PlatformMessage msg, ProcessingResultCode code){
      this.date = new Date();
      this.clientId = msg.getClientId();
      this.id = msg.getMessageId().toString();
      this.msgClass = msg.getClass().getName();
      this.code = code;
      this.correlationId = null;
      this.node = Platform.instance.getNodeName();
      this.docMode = null;
    }

    @Override
    public UUID getCorrelationId(){
      return correlationId;
    }

    @Override
    public String getComponent(){
      return component;
    }

    @Override
    public ProcessingResultCode getResultCode(){
      return code;
    }

    @Override
    public ErrorCode getErrorCode(){
      return null;
    }

    @Override
    public String getExceptionClass(){
      return null;
    }

    @Override
    public String getErrorMessage(){
      return null;
    }

    @Override
    public Date getDate(){
      return date;
    }

    @Override
    public UUID getClientId(){
      return clientId;
    }

    @Override
    public String getMessageClass(){
      return msgClass;
    }

    @Override
    public String getId(){
      return id;
    }

    @Override
    public long getSequenceId(){
      return seq;
    }

    @Override
    public String getNode(){
      return node;
    }

    @Override
    public String getAncestorId(){
      return ancestor;
    }

    @Override
    public String getParentId(){
      return parent;
    }
    
    @Override
    public DocumentMode getDocumentMode() {
      return docMode;
    }
  }

  /**
   * Gets the first message fed to IngestApi.feed that is of a particular class.
   * 
   * @param clazz the class to match
   * @return the first message of that type or null 
   */
  public <T> T getMessage(Class<T> clazz) {
    synchronized(msgs) {
      for (PlatformMessage pm : msgs) {
        // isInstance also matches subclasses, so asking for a supertype returns the earliest
        // message assignable to it.
        if (clazz.isInstance(pm)) {
          return clazz.cast(pm);
        }
      }
    }
    
    return null;
  }

  /**
   * Gets a copy of the messages pushed to IngestApi.feed since the last reset was called.
   * @return the messages.
   */
  public List<PlatformMessage> getMessages() {
    synchronized(msgs) {
      return new ArrayList<>(msgs);
    }
  }

  /**
   * Clears the list of captured messages and resets the completion delay.
   */
  public void reset() {
    // The delay is reset under the same lock as the list, so a test starts again with no captured
    // messages and synchronous completion.
    synchronized(msgs) {
      msgs.clear();
      this.completionDelay = 0;
    }
  }
  
  public long getCompletionDelay() {
    return completionDelay;
  }

  /**
   * 
   * @param completionDelay The time to delay completion status events (ms); 
   *                        default is no delay.
   */
  public void setCompletionDelay(long completionDelay) {
    this.completionDelay = completionDelay;
  }
}

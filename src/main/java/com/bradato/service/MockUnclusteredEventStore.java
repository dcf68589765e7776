package com.bradato.service;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.EventStoreApi;
import com.bradato.sdk.client.SharedClient;
import com.bradato.sdk.error.EventStoreError;
import com.bradato.sdk.event.EventQuery;
import com.bradato.sdk.event.PagingContext;
import com.bradato.sdk.event.SystemEvent;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a mocked version of the EventStoreApi used for unit testing. 
 *
 */
@SharedClient
public class MockUnclusteredEventStore implements EventStoreApi, Closeable {

  /**
   * Static, so every instance shares one store, and clear() empties it for all of them.
   */
  static private Map<Long,SystemEvent> events=new HashMap<Long,SystemEvent>();
  static private long nextId=1;

  /**
   * Clear all the mock events. Reset the next ID back to 1.
   */
  static public void clear() {
    events=new HashMap<Long,SystemEvent>();
    nextId=1;
  }

  /**
   * Stores a copy of the event under the next free ID.
   */
  public long addEvent(SystemEvent event) throws BradatoException {
    // The id is set on the clone only, so the caller's event is left unchanged.
    SystemEvent e=event.clone();
    final long id=nextId++;
    e.setId(id);
    events.put(id, e);
    return id;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SystemEvent getEvent(long eventId) {
    return events.get(eventId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public EventQuery getEvents(EventQuery query) throws BradatoException {

    if (query.isDone()) {
      throw new BradatoException(EventStoreError.EVENT_QUERY_CLOSED_ERROR,"Event query is closed");
    }

    String subsystem=query.getSubsystem();
    Date start=query.getStart();
    Date end=query.getEnd();
    boolean getAlreadyAcknowledged=query.isGetAlreadyAcknowledged();
    int maxFetchSize=query.getMaxFetchSize();
    // A missing paging context is treated as a fresh one, so nothing is skipped.
    PagingContext oldContext=query.getPagingContext()==null?new PagingContext():query.getPagingContext();

    getEvents(query, subsystem, start, end, getAlreadyAcknowledged, maxFetchSize, oldContext);

    // If this is the last page of results, then tell everybody about it.
    if (query.getEventList().size()==0) {
      query.setDone(true);
    }

    return query;
  }

  private void getEvents(EventQuery query, String subsystem, Date start,
      Date end, boolean getAlreadyAcknowledged, int maxFetchSize,
      PagingContext context) throws BradatoException {

    List<SystemEvent> list=new ArrayList<SystemEvent>();
    // Each call replaces the query's event list and paging context.
    query.setEventList(list);
    // Clone the paging context since we might not use it in this query and shouldn't end up with the same
    // instance in two queries.
    query.setPagingContext(new PagingContext(context));

    boolean dateOk=false;
    boolean subOk=false;
    boolean ackOk=false;

    // The paging context's timestamp wins over the query start. start is used only when that
    // timestamp is 0 or less. For example, a timestamp of 5000 with a start of 1000 gives a window
    // from 5000.
    long realStart=context.getTimestamp();
    if(start!=null && realStart<=0) {
      realStart=start.getTime();
    }
    // A null end means no upper bound. Both bounds are inclusive.
    long realEnd = Long.MAX_VALUE;
    if(end!=null) {
      realEnd=end.getTime();
    }
    // HashMap order is neither id nor date order, so pages come back in no defined order.
    for(SystemEvent e: events.values()) {
      dateOk = e.getDate()>=realStart && e.getDate()<=realEnd;
      subOk = (subsystem==null || subsystem.equals(e.getSubsystem()));
      ackOk = getAlreadyAcknowledged || e.getAcknowledgement()==null;
      if(dateOk && subOk && ackOk) {
        // A maxFetchSize of 0 or less means no limit. With 2, the loop stops once two new events
        // are collected.
        if (maxFetchSize > 0 && list.size() == maxFetchSize) {
          // We've hit our limit.
          break;
        }
        long id=e.getId();
        // Events already in the previous context are skipped and do not fill the page. Repeated
        // calls therefore move forward until an empty page marks the query done.
        if(!context.contains(id)) {
          list.add(e.clone());
          query.getPagingContext().add(e.getDate(), id);
        }
      }
    }
  }

  /**
   * Marks the event as acknowledged; unknown IDs are ignored.
   */
  public void acknowledgeEvent(long eventId, String user, String reason) throws BradatoException {
    SystemEvent e=events.get(eventId);
    if (e==null) {
      return;
    }
    SystemEvent.Acknowledgement ack=new SystemEvent.Acknowledgement();
    ack.setDate(System.currentTimeMillis());
    ack.setUser(user);
    ack.setReason(reason);
    // This changes the stored event, so later queries that exclude acknowledged events will leave
    // it out.
    e.setAcknowledgement(ack);
  }

  /**
   * Returns the number of stored events.
   */
  public long countEvents() throws BradatoException {
    return events.size();
  }

  /** 
   * {@inheritDoc} 
   */
  @Override
  public void close() {
    // Intentionally empty.
  }
}

/*
 * Keeps an in-memory, per-namespace ingestion history: when each session started, which keys were
 * visited and when, their signatures, and parent/child key links. Each namespace's state lives in
 * a Data object that only startSession creates. Most other calls throw START_SESSION_ERROR until
 * that has happened. Visit times are compared against the session start to find keys that were not
 * visited in the current run. The KeyIterator that these queries return can also delete keys from
 * the history through remove.
 */
package com.bradato.service;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.IngestionHistoryApi;
import com.bradato.sdk.error.IngestHistoryError;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MockUnclusteredIngestionHistory implements IngestionHistoryApi, Closeable {

  /**
   * Namespace to its state. Only startSession adds entries, and clear drops them. getSignature
   * returns null for an unknown namespace where the other lookups throw.
   */
  Map<String, Data> namespaceDataMap = new HashMap<>();

  //This is a simple waffle class to make the interface actually work
  protected class Data {

    // Time of the last launch
    private long startDate = 0;
    /**
     * Start time of the session before the current one. It stays 0 until startSession has been
     * called twice, so getPreviousStartTime returns the epoch after the first session.
     */
    private long previousStartDate = 0;

    //This is the map by parent id of the children ids.
    private Map<String, List<String>> childrenMap = new HashMap<>();

    /**
     * Holds only non-null signatures, so a key can have a visit date with no signature.
     */
    private Map<String, byte[]> keyToSignatureMap = new HashMap<>();
    /**
     * Time each key was last visited or explicitly re-dated. This map, not the signature map,
     * decides which keys getUnvisited and getAllKeys report.
     */
    private Map<String, Long> keyToDateMap = new HashMap<>();

    protected long getStartDate() {
      return startDate;
    }

    /**
     * Shifts the current start into previous before storing the new one. Starts at 100 and then
     * 200 leave start=200 and previous=100.
     */
    protected void setStartDate(Date startDate) {
      this.previousStartDate = this.startDate;
      this.startDate = startDate.getTime();
    }

    protected long getPreviousStartDate() {
      return this.previousStartDate;
    }

    /**
     * Duplicates are kept: recording the same child twice lists it twice under the parent.
     */
    protected void addChildren(String key, String childKey) {
      //Since this is a mock impl key = parentKey
      List<String> children = childrenMap.get(key);
      if (children == null) {
        children = new ArrayList<>();
      }

      children.add(childKey);
      childrenMap.put(key, children);
    }

    /**
     * Returns the live list, or null for a parent with no recorded children.
     */
    protected List<String> getChildren(String key) {
      return childrenMap.get(key);
    }

    /**
     * A null signature leaves any earlier signature in place but still refreshes the visit time to
     * now.
     */
    protected void addKey(String key, byte[] sig) {
      if (sig != null) {
        this.keyToSignatureMap.put(key, sig);
      }

      long time = System.currentTimeMillis();
      this.keyToDateMap.put(key, time);
    }

    protected byte[] getSignature(String key) {
      return keyToSignatureMap.get(key);
    }

    /**
     * The comparison is strict: with date=1000, a key visited at 999 is returned and one visited
     * at 1000 is not.
     */
    protected List<String> getKeysOlderThan(long date) {
      List<String> retList = new ArrayList<>();

      for (Map.Entry<String, Long> entry : keyToDateMap.entrySet()) {

        if (entry.getValue() < date) {
          retList.add(entry.getKey());
        }
      }

      return retList;
    }

    /**
     * Drops the key as a parent, as anyone's child, and from both per-key maps.
     */
    protected void remove(String key) {

      //If the key is in the child removal list, remove it.
      removeFromChild(key);

      childrenMap.remove(key);
      keyToSignatureMap.remove(key);
      keyToDateMap.remove(key);
    }

    /**
     * Scans every parent's list and removes all occurrences of the key, because addChildren allows
     * duplicates.
     */
    protected void removeFromChild(String key) {
      for (Map.Entry<String, List<String>> entry : childrenMap.entrySet()) {

        Iterator<String> iter = entry.getValue().iterator();

        while(iter.hasNext()) {
          String childKey = iter.next();

          if (childKey.equals(key)) {
            iter.remove();
          }
        }
      }
    }

    /**
     * Can add a date for a key that was never visited, which makes it appear in key listings
     * without a signature.
     */
    protected void updateKeyDate(String key, Long date) {
      keyToDateMap.put(key, date);
    }

    protected List<String> getAllKeys() {
      List<String> retList = new ArrayList<>();

      for (Map.Entry<String, Long> entry : keyToDateMap.entrySet()) {
        retList.add(entry.getKey());
      }

      return retList;
    }

    protected List<String> getAllChildKeys() {
      List<String> retList = new ArrayList<>();

      for (List<String> children : childrenMap.values()) {
        retList.addAll(children);
      }

      return retList;
    }
  }

  /**
   * Creates the namespace state on first use, then records now as the new start and moves the old
   * start into previous.
   */
  @Override
  public Date startSession(final String namespace) throws BradatoException {
    Data data = namespaceDataMap.get(namespace);

    if (data == null) {
      data = new Data();
      namespaceDataMap.put(namespace, data);
    }

    Date startDate = new Date(System.currentTimeMillis());
    data.setStartDate(startDate);

    return startDate;
  }

  public Date getStartTime(final String namespace) throws BradatoException {
    Data data = namespaceDataMap.get(namespace);
    if (data == null) {
      throw new BradatoException(IngestHistoryError.START_SESSION_ERROR, "Failed to create a session for namespace [%s]. Must call startSession", namespace);
    }

    return new Date(data.getStartDate());
  }

  public Date getPreviousStartTime(final String namespace) throws BradatoException {
    Data data = namespaceDataMap.get(namespace);
    if (data == null) {
      throw new BradatoException(IngestHistoryError.START_SESSION_ERROR, "Failed to create a session for namespace [%s]. Must call startSession", namespace);
    }
    return new Date(data.getPreviousStartDate());
  }

  public void visit(final String namespace, String key, final byte[] signature) throws BradatoException {
    Data data = namespaceDataMap.get(namespace);

    if (data == null) {
      throw new BradatoException(IngestHistoryError.START_SESSION_ERROR, "Failed to create a session for namespace [%s]. Must call startSession", namespace);
    }

    data.addKey(key, signature);
  }

  /**
   * Returns null both for an unknown namespace and for a key with no stored signature.
   */
  public byte[] getSignature(String namespace, String key) throws BradatoException {
    Data data = namespaceDataMap.get(namespace);
    if (data == null) {
      //Malformed data
      return null;
    }

    return data.getSignature(key);
  }

  /**
   * Keys whose last visit is strictly before the current session start, i.e. not visited since the
   * latest startSession. A key visited in the same millisecond as that call is not included.
   */
  public Iterable<String> getUnvisited(String namespace) throws BradatoException {
    Data data = namespaceDataMap.get(namespace);

    if (data == null) {
      throw new BradatoException(IngestHistoryError.START_SESSION_ERROR, "Failed to create a session for namespace [%s]. Must call startSession", namespace);
    }

    List<String> keyList = data.getKeysOlderThan(data.startDate);

    return new KeyIterator(keyList, data);
  }

  /**
   * Same as the variant above, but the cutoff is the given time rather than the session start.
   */
  public Iterable<String> getUnvisited(String namespace, Date since) throws BradatoException {
    Data data = namespaceDataMap.get(namespace);

    if (data == null) {
      throw new BradatoException(IngestHistoryError.START_SESSION_ERROR, "Failed to create a session for namespace [%s]. Must call startSession", namespace);
    }

    List<String> keyList = data.getKeysOlderThan(since.getTime());

    return new KeyIterator(keyList, data);
  }

  public void childCreated(final String namespace, String key, String childKey) throws BradatoException {
    Data data = namespaceDataMap.get(namespace);

    if (data == null) {
      throw new BradatoException(IngestHistoryError.START_SESSION_ERROR, "Failed to create a session for namespace [%s]. Must call startSession", namespace);
    }

    data.addChildren(key, childKey);
  }

  public Iterable<String> getChildren(final String namespace, String key) throws BradatoException {
    Data data = namespaceDataMap.get(namespace);

    if (data == null) {
      throw new BradatoException(IngestHistoryError.START_SESSION_ERROR, "Failed to create a session for namespace [%s]. Must call startSession", namespace);
    }

    List<String> keyList = data.getChildren(key);
    if (keyList == null) {
      // Returns a shared empty list rather than a KeyIterator when the parent has no children.
      return Collections.EMPTY_LIST;
    }

    // Wrapping the list in a KeyIterator lets callers delete children from the history through the
    // iterator.
    return new KeyIterator(keyList, data);
  }

  /**
   * Discards the whole namespace, so later calls other than getSignature throw until startSession
   * is called again.
   */
  public void clear(String namespace) throws BradatoException {
    // Quick and dirty
    namespaceDataMap.remove(namespace);
  }

  public void removeDocumentByKey(final String namespace, String key) throws BradatoException {
    Data data = namespaceDataMap.get(namespace);

    if (data == null) {
      throw new BradatoException(IngestHistoryError.START_SESSION_ERROR, "Failed to create a session for namespace [%s]. Must call startSession", namespace);
    }

    data.remove(key);
  }

  @Override
  public void close() throws IOException {

  }

  protected void updateDocumentWithDate(final String namespace, String key, Date useDate) throws BradatoException {
    Data data = namespaceDataMap.get(namespace);

    if (data == null) {
      throw new BradatoException(IngestHistoryError.START_SESSION_ERROR, "Failed to create a session for namespace [%s]. Must call startSession", namespace);
    }

    data.updateKeyDate(key, useDate.getTime());
  }

  protected List<String> getAllChildData(String namespace) throws BradatoException {
    Data data = namespaceDataMap.get(namespace);

    if (data == null) {
      throw new BradatoException(IngestHistoryError.START_SESSION_ERROR, "Failed to create a session for namespace [%s]. Must call startSession", namespace);
    }

    return data.getAllChildKeys();
  }

  protected List<String> getAllDocumentData(String namespace) throws BradatoException {
    Data data = namespaceDataMap.get(namespace);

    if (data == null) {
      throw new BradatoException(IngestHistoryError.START_SESSION_ERROR, "Failed to create a session for namespace [%s]. Must call startSession", namespace);
    }

    return data.getAllKeys();
  }

  /**
   * Iterable and Iterator in one object, so it can be walked only once. iterator() returns this
   * same instance with its position kept.
   */
  private class KeyIterator implements Iterator<String>, Iterable<String> {

    private int currentIndex = 0;
    /**
     * A private copy, so data.remove during iteration never changes the list being walked.
     */
    private final List<String> items = new ArrayList<>();
    private String toRemove = null;
    private Data data;

    public KeyIterator(List<String> items, Data data) {
      if (items != null) {
        this.items.addAll(items);
      }

      this.data = data;
    }

    @Override
    public Iterator<String> iterator() {
      return this;
    }

    @Override
    public boolean hasNext() {
      return currentIndex < items.size();
    }

    @Override
    public String next() {
      String ret = items.get(currentIndex);
      toRemove = ret;
      currentIndex++;
      return ret;
    }

    @Override
    public void remove() {
      // Deletes the key most recently returned by next from all of the namespace's history.
      data.remove(toRemove);
    }
  }

  /**
   * addKey stamps the key with the current time, so updateKeyDate must run after it for the given
   * date to win.
   */
  protected void updateDocumentWithDate(final String namespace, String key, byte[] signature, Date useDate) throws BradatoException {
    Data data = namespaceDataMap.get(namespace);

    if (data == null) {
      throw new BradatoException(IngestHistoryError.START_SESSION_ERROR, "Failed to create a session for namespace [%s]. Must call startSession", namespace);
    }

    data.addKey(key, signature);
    data.updateKeyDate(key, useDate.getTime());
  }
}

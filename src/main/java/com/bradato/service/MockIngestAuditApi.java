/*
 * An in-memory audit store for tests. Records are kept per client in a static concurrent map,
 * numbered from one global counter, and cleared by a callback registered with
 * CleanupHooksRule.registerAfterHook. Queries push each stored record through a chain of Collector
 * filters that ends in a collector filling a result list, which is then sorted by sequence where
 * needed. Each getSummary call rebuilds the client summary, starting from the summary last passed
 * to updateSummary and adding only records stored after it. Each client's data is guarded by its
 * own monitor, and all instances share the same map and counter.
 */
package com.bradato.service;

import com.bradato.junit.rules.CleanupHooksRule;
import com.bradato.platform.store.audit.AieSystemAuditApi;
import com.bradato.platform.store.audit.ErrorRow;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.SharedClient;
import com.bradato.sdk.client.audit.AuditClientSummary;
import com.bradato.sdk.client.audit.AuditDetail;
import com.bradato.sdk.client.audit.AuditReaderApi;
import com.bradato.sdk.client.audit.CloseableIterable;
import com.bradato.sdk.error.ErrorCode;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.ProcessingResultCode;
import com.bradato.sdk.ingest.DocumentMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Mock implementation of the {@link AieSystemAuditApi} for testing. This implementation holds the audit data in memory and finds the data for the
 * AuditClientSummary "on the fly".
 */
@SharedClient
public class MockIngestAuditApi implements AieSystemAuditApi, AuditReaderApi {

    /**
     * Global counter shared by every instance and client. Each stored record takes the next value,
     * so sequence ids rise across clients in store order. Only reset sets it back to 0;
     * truncateAll and purge leave it alone.
     */
    private static AtomicLong sequenceId = new AtomicLong(0L);
    /**
     * All audit state, keyed by client id and shared by every instance. A ConcurrentHashMap lets
     * queries iterate while other threads add or remove clients without a
     * ConcurrentModificationException.
     */
    public static Map<UUID, ClientData> clientMap;

    static {
        // Runs once when the class is loaded, handing the rule a callback that calls reset, so
        // tests need not clear the shared state themselves.
        CleanupHooksRule.registerAfterHook(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                reset();
                return null;
            }
        });
        clientMap = new ConcurrentHashMap<>();
    }

    /* This is important otherwise state may be saved from one test to the next */
    public static void reset() {
        // Both pieces of static state are cleared; dropping the clients alone would let the next
        // test see sequence ids continue from the previous one.
        clientMap.clear();
        sequenceId.set(0);
    }

    /**
     * Per-client record store and status. Changes to details, active and inactiveTime are made
     * while holding this instance's monitor.
     */
    public static class ClientData {
        String name;
        /**
         * New clients start active. audit and clientHeartbeat set it back to true, makeInactive
         * clears it, and FilteredIterable splits clients on it.
         */
        boolean active = true;
        long inactiveTime = 0; /* 0 when active */
        /**
         * Heartbeat time in epoch milliseconds. getSummary starts its latest-action search from
         * this value, so a heartbeat newer than every record becomes the summary's last action
         * time.
         */
        long lastTime = -1; /* -1 when no heartbeat seen */
        /**
         * Records in the order audit stored them, each wrapped in MockDetail with its assigned
         * sequence, so within one client the sequence ids ascend.
         */
        public ArrayList<AuditDetail> details = new ArrayList<>();
        /**
         * Stored and returned as given by the loss-detection sequence methods; -1 until one is
         * set.
         */
        long lastLossDetectionSequence = -1;

        // used to update the summary on accessing it, with the stored data.
        AuditClientSummary updatedSummary;
        /**
         * Count of leading entries in details already folded into updatedSummary. getSummary scans
         * only from here on, and updateSummary and removeWithinDateRange keep it on the first
         * unsummarized record.
         */
        int updatedSummaryDetailIndex = 0;
    }

    @Override
    public Iterable<String> getCreatedDocuments(Date start, Date end) throws BradatoException {
        // Document ids with a CREATED record dated in [start, end). If either bound is null the
        // date is not checked, and an id appears once for each matching record.
        return getDocuments(EnumSet.of(ProcessingResultCode.CREATED), start, end);
    }

    @Override
    public Iterable<String> getCreatedDocuments(UUID clientId) throws BradatoException {
        // Same as the date form but for one client's records; an unknown client gives an empty
        // list.
        return getDocuments(EnumSet.of(ProcessingResultCode.CREATED), clientId);
    }

    @Override
    public Iterable<String> getSearchableDocuments(String indexName, Date start, Date end) throws BradatoException {
        return null; // mock api doesn't support this!
    }

    @Override
    public Iterable<String> getSearchableDocuments(String indexName, UUID clientId) throws BradatoException {
        return null; // mock api doesn't support this!
    }

    @Override
    public Iterable<String> getProcessedDocuments(Date start, Date end) throws BradatoException {
        // Processed here means a COMPLETED record.
        return getDocuments(EnumSet.of(ProcessingResultCode.COMPLETED), start, end);
    }

    @Override
    public Iterable<String> getProcessedDocuments(UUID clientId) throws BradatoException {
        return getDocuments(EnumSet.of(ProcessingResultCode.COMPLETED), clientId);
    }

    @Override
    public Iterable<String> getDocuments(EnumSet<ProcessingResultCode> codeSet, UUID clientId) throws BradatoException {
        List<String> res = new ArrayList<>();
        // The result-code check runs before DocIdCollector. A null or empty code set matches every
        // code.
        collect(filter(new DocIdCollector(res), codeSet), clientId);
        return res;
    }

    @Override
    public Iterable<String> getDocuments(EnumSet<ProcessingResultCode> codeSet, Date start, Date end) throws BradatoException {
        List<String> res = new ArrayList<>();
        // The date filter wraps the code filter, so a record is checked for date, then code, then
        // collected. Records come from every client in map order, so the list is not sorted.
        collect(filter(filter(new DocIdCollector(res), codeSet), start, end));
        return res;
    }

    @Override
    public Date whenSearchable(String indexName, UUID clientId, String docId) throws BradatoException {
        return null; // mock api doesn't support this!
    }

    @Override
    public Date whenSearchable(String indexName, UUID clientId) throws BradatoException {
        return null; // mock api doesn't support this!
    }

    @Override
    public AuditClientSummary waitForCompletion(UUID clientId) throws BradatoException {
        // At 100 ms per polling step, Long.MAX_VALUE makes the wait effectively unbounded.
        return waitForCompletion(clientId, Long.MAX_VALUE);
    }

    @Override
    public AuditClientSummary waitForCompletion(UUID clientId, long timeout) throws BradatoException {
        ClientData cd = clientMap.get(clientId);
        // An unknown client is never waited for; null comes back at once.
        if (cd == null) {
            return null;
        }
        // Polls every 100 ms, building a fresh summary each time from the current records. The
        // first check comes before any sleep, so a timeout of 250 checks at 250, 150 and 50
        // remaining, then exits at -50 with null. A timeout of zero or less returns null without
        // checking.
        while (timeout > 0) {
            AuditClientSummary summary = getSummary(clientId);
            if (summary.isComplete()) {
                return summary;
            }
            try {
                Thread.sleep(100L);
                timeout -= 100L;
            } catch (InterruptedException ex) {
                // The interrupt ends the wait, and the InterruptedException becomes the cause of
                // the thrown BradatoException.
                throw new BradatoException(PlatformError.INTERRUPTED_ERROR, ex, "Interrupted while waiting for completion");
            }
        }
        // Reaching here means the timeout ran out before the summary balanced.
        return null;
    }

    /**
     * Adds amount to the key's count, or creates the key with amount if absent. An amount of 0
     * just makes the key exist: key "x" with 0 on an empty map leaves {x=0}.
     */
    private static void increment(Map<String, Long> data, String key, long amount) {
        Long previous = data.get(key);
        data.put(key, previous != null ? previous + amount : amount);
    }

    @Override
    public AuditClientSummary getSummary(UUID clientId) throws BradatoException {
        ClientData cd = clientMap.get(clientId);
        if (cd != null) {
            // The summary starts as a copy of the saved summary, if any, and then only records
            // from updatedSummaryDetailIndex onwards are added, so nothing is counted twice.
            // Example: saved after 3 records, then 2 more arrive; the loop visits indices 3 and 4
            // and adds their counts to the copied totals.
            MockAuditClientSummary summary = new MockAuditClientSummary(cd.updatedSummary);
            // Without a saved summary, firstSeq and lastSeq start at opposite extremes so the
            // first record sets both through min and max. With no records they stay Long.MAX_VALUE
            // and -1.
            if (cd.updatedSummary == null) {
                summary.clientId = clientId;
                summary.firstSeq = Long.MAX_VALUE;
                summary.lastSeq = -1L;
            }
    
    
            // maxtime starts from the heartbeat time (-1 when none), so the last action is the
            // later of the newest record date and the last heartbeat. mintime starts high so any
            // dated record lowers it.
            long maxtime = cd.lastTime, mintime = Long.MAX_VALUE;            
            // Held while reading inactiveTime and walking details, so audit cannot append during
            // the loop.
            synchronized (cd) {
                summary.name = cd.name;
                // An inactiveTime of 0 means active and is reported as a null inactive time.
                summary.inactiveTime = (cd.inactiveTime == 0) ? null : new Date(cd.inactiveTime);
                for (int i = cd.updatedSummaryDetailIndex; i < cd.details.size(); i++) {
                    AuditDetail detail = cd.details.get(i);
                    summary.lastSeq = Math.max(summary.lastSeq, detail.getSequenceId());
                    summary.firstSeq = Math.min(summary.firstSeq, detail.getSequenceId());
                    String msgClass = detail.getMessageClass();
                    if (detail.getDate() != null) {
                        maxtime = Math.max(maxtime, detail.getDate().getTime());
                        mintime = Math.min(mintime, detail.getDate().getTime());
                    } else {
                        // Undated records still count toward the totals and sequence range, but
                        // not toward the action times.
                        System.err.println("audit record missing date: " + detail);
                    }
                    // Records with a message class are tallied per class in the msgs maps, the
                    // rest in the document counters. NOT_HANDLED, OK, WARN and FAIL are counted
                    // the same either way.
                    switch (detail.getResultCode()) {
                        case NOT_HANDLED:
                            summary.notHandledCount++;
                            break;
    
                        case OK:
                            summary.okCount++;
                            break;
    
                        case WARN:
                            summary.warningCount++;
                            break;
    
                        case FAIL:
                            summary.failureCount++;
                            break;
    
                        case CREATED:
                            if (msgClass != null) {
                                // A message creation also puts its class into the completed and
                                // dropped maps at 0, so those maps list every sent class even
                                // before any completes.
                                increment(summary.msgsSent, msgClass, 1L);
                                increment(summary.msgsCompleted, msgClass, 0L);
                                increment(summary.msgsDropped, msgClass, 0L);
                            } else if (detail.getComponent() != null) {
                                // A CREATED record naming a component counts as a child document
                                // add, otherwise as a top-level add; both feed the completion
                                // balance.
                                summary.childDocumentAdds++;
                            } else {
                                summary.documentAdds++;
                            }
                            break;
    
                        case COMPLETED:
                            if (msgClass != null) {
                                increment(summary.msgsCompleted, msgClass, 1L);
                            } else {
                                summary.completedCount++;
                            }
                            break;
    
                        case DROP:
                            if (msgClass != null) {
                                increment(summary.msgsDropped, msgClass, 1L);
                            } else {
                                summary.dropCount++;
                            }
                            break;
    
                        case LOST:
                            if (msgClass != null) {
                                increment(summary.msgsLost, msgClass, 1L);
                            } else {
                                summary.lostCount++;
                            }
                            break;
    
                        case FOUND:
                            if (msgClass != null) {
                                increment(summary.msgsFound, msgClass, 1L);
                            } else {
                                summary.foundCount++;
                            }
                            break;
    
                        case REFEED:
                            if (msgClass != null) {
                                increment(summary.msgsRefeed, msgClass, 1L);
                            } else {
                                summary.refeedCount++;
                            }
                            break;
    
                    }
                }
            }
    
            // maxtime stays -1 only if no heartbeat was seen and no record in the scanned range
            // had a date.
            if (cd.updatedSummary == null && maxtime == -1L) {
                /* no activity recorded: use the epoch */
                summary.lastAction = new Date(0L);
                summary.firstAction = new Date(0L);
            } else if (maxtime != -1) {
                summary.lastAction = new Date(maxtime);
                if (summary.firstAction != null) {
                    // The first action may not move later than the saved one, so the older of the
                    // two is taken.
                    mintime = Math.min(mintime, summary.firstAction.getTime());
                }
                // The min with maxtime covers the case where only a heartbeat was seen and mintime
                // is still Long.MAX_VALUE. A heartbeat at 5000 with no dated records gives first
                // and last action both 5000; adding records dated 1000 and 3000 gives 1000 and
                // 5000.
                summary.firstAction = new Date(Math.min(mintime, maxtime));
            }
    
            return summary;
        }
        return null;
    }

    /**
     * Mutable snapshot of one client's totals. getSummary writes the fields directly, and the
     * snapshot does not change as later records arrive.
     */
    private static class MockAuditClientSummary implements AuditClientSummary {

        private String name;
        private Date firstAction;
        private Date lastAction;
        private Date inactiveTime;
        private UUID clientId;
        private long documentAdds;
        private long childDocumentAdds;
        private long completedCount;
        private long okCount;
        private long warningCount;
        private long dropCount;
        private long failureCount;
        private long notHandledCount;
        private long lostCount;
        private long refeedCount;
        private long foundCount;

        /**
         * Lowest and highest sequence ids counted, including those carried over from a copied
         * prior summary.
         */
        private long firstSeq;
        private long lastSeq;

        /**
         * Per-message-class counts. The getters hand out these maps themselves rather than copies,
         * so a caller's changes alter this summary.
         */
        private Map<String, Long> msgsSent = new HashMap<>();
        private Map<String, Long> msgsCompleted = new HashMap<>();
        private Map<String, Long> msgsDropped = new HashMap<>();
        private Map<String, Long> msgsLost = new HashMap<>();
        private Map<String, Long> msgsRefeed = new HashMap<>();
        private Map<String, Long> msgsFound = new HashMap<>();

        public MockAuditClientSummary(AuditClientSummary prior) {
            // Puts an "all" key at 0 in the sent, completed, dropped, refeed and found maps before
            // any copy. A prior summary's own "all" entry then overwrites that zero through
            // putAll.
            msgsSent.put("all", 0L);
            msgsCompleted.put("all", 0L);
            msgsDropped.put("all", 0L);
            msgsRefeed.put("all", 0L);
            msgsFound.put("all", 0L);
            // Copies prior's identity, times, counters, sequence range and its sent, completed,
            // dropped, lost and found maps, so getSummary only needs to add newer records.
            if (prior != null) {
                name = prior.getName();
                firstAction = prior.getFirstActionTime();
                lastAction = prior.getLastActionTime();
                inactiveTime = prior.getInactiveTime();
                clientId = prior.getClientId();
                documentAdds = prior.getDocumentAdds();
                childDocumentAdds = prior.getChildDocumentAdds();
                completedCount = prior.getCompletedCount();
                okCount = prior.getOkCount();
                warningCount = prior.getWarningCount();
                dropCount = prior.getDropCount();
                failureCount = prior.getFailureCount();
                notHandledCount = prior.getNotHandledCount();
                lostCount = prior.getLostCount();
                refeedCount = prior.getRefeedCount();
                foundCount = prior.getFoundCount();
                firstSeq = prior.getFirstSequenceId();
                lastSeq = prior.getLastSequenceId();
                msgsSent.putAll(prior.getSentMessageCounts());
                msgsCompleted.putAll(prior.getCompletedMessageCounts());
                msgsDropped.putAll(prior.getDroppedMessageCounts());
                msgsLost.putAll(prior.getLostMessageCounts());
                msgsFound.putAll(prior.getFoundMessageCounts());
            }
        }

        @Override
        public Date getFirstActionTime() {
            return firstAction;
        }

        @Override
        public Date getLastActionTime() {
            return lastAction;
        }

        @Override
        public Date getInactiveTime() {
            return inactiveTime;
        }

        @Override
        public UUID getClientId() {
            return clientId;
        }

        @Override
        public long getDocumentAdds() {
            return documentAdds;
        }

        @Override
        public long getChildDocumentAdds() {
            return childDocumentAdds;
        }

        @Override
        public long getCompletedCount() {
            return completedCount;
        }

        @Override
        public long getOkCount() {
            return okCount;
        }

        @Override
        public long getWarningCount() {
            return warningCount;
        }

        @Override
        public long getFailureCount() {
            return failureCount;
        }

        @Override
        public long getDropCount() {
            return dropCount;
        }

        @Override
        public long getNotHandledCount() {
            return notHandledCount;
        }

        @Override
        public boolean isComplete() {
            // For each message class, sent plus found must equal completed plus dropped plus lost,
            // with lost taken as 0 when Platform.instance reports fault tolerance. A class missing
            // from a map counts as 0. Example: sent 5, found 1, completed 4, dropped 1, lost 1
            // balances 6 against 6.
            for(String msgKey : msgsSent.keySet()) {
                long sent = msgsSent.get(msgKey);
                Long completed = msgsCompleted.get(msgKey);
                long cc = (completed == null) ? 0L : completed.longValue();
                Long dropped = msgsDropped.get(msgKey);
                long dd = (dropped == null) ? 0L : dropped.longValue();
                Long found = msgsFound.get(msgKey);
                long fnd = (found == null) ? 0L : found.longValue();
                Long msgLost = msgsLost.get(msgKey);
                long lost = Platform.instance.isFaultTolerant() || msgLost == null ? 0L : msgLost.longValue();
                if (sent + fnd != cc + dd + lost) {
                    return false;
                }
            }
            // The same balance for documents: top-level adds plus child adds plus found, against
            // completed plus dropped plus lost. Example: 3 adds and 1 child add against 3
            // completed and 1 dropped is complete; one completion fewer is not.
            long lost = (Platform.instance.isFaultTolerant()) ? 0L : lostCount;
            return (documentAdds + childDocumentAdds + foundCount == completedCount + dropCount + lost);
        }

        @Override
        public String toString() {
            // Lists every field, including all six maps.
            return "MockAuditClientSummary [name=" + name + ", firstAction=" + firstAction + ", lastAction=" + lastAction + ", inactiveTime=" + inactiveTime
                    + ", clientId=" + clientId + ", documentAdds=" + documentAdds + ", childDocumentAdds=" + childDocumentAdds + ", completedCount="
                    + completedCount + ", okCount=" + okCount + ", warningCount=" + warningCount + ", dropCount=" + dropCount + ", failureCount=" + failureCount
                    + ", notHandledCount=" + notHandledCount + ", lostCount=" + lostCount + ", refeedCount=" + refeedCount + ", foundCount=" + foundCount
                    + ", firstSeq=" + firstSeq + ", lastSeq=" + lastSeq + ", msgsSent=" + msgsSent + ", msgsCompleted=" + msgsCompleted + ", msgsDropped="
                    + msgsDropped + ", msgsLost=" + msgsLost + ", msgsRefeed=" + msgsRefeed + ", msgsFound=" + msgsFound + "]";
        }

        @Override
        public Map<String, Long> getSentMessageCounts() {
            return msgsSent;
        }

        @Override
        public Map<String, Long> getCompletedMessageCounts() {
            return msgsCompleted;
        }

        @Override
        public Map<String, Long> getDroppedMessageCounts() {
            return msgsDropped;
        }

        @Override
        public Map<String, Long> getLostMessageCounts() {
            return msgsLost;
        }

        @Override
        public Map<String, Long> getFoundMessageCounts() {
            return msgsFound;
        }

        @Override
        public long getLostCount() {
            return lostCount;
        }

        @Override
        public long getFirstSequenceId() {
            return firstSeq;
        }

        @Override
        public long getLastSequenceId() {
            return lastSeq;
        }

        @Override
        public long getRefeedCount() {
            return refeedCount;
        }

        @Override
        public long getFoundCount() {
            return foundCount;
        }

        @Override
        public String getName() {
            return name;
        }

    }

    /**
     * Looks up or creates the client's entry. The method lock makes the check and the put one step
     * for callers through this instance, so clientName, audit and the summary setters reach the
     * same ClientData for an id.
     */
    private synchronized ClientData initClient(UUID clientId) {
        ClientData cd = clientMap.get(clientId);
        if (cd == null) {
            cd = new ClientData();
            clientMap.put(clientId, cd);
        }
        return cd;
    }

    @Override
    public long audit(List<AuditDetail> details) throws BradatoException {
        BradatoException ex = null;
        long lastSeq = -1L;
        // Each detail is tried even if an earlier one failed. The first BradatoException is kept,
        // later ones are attached to it as suppressed, and it is thrown after the loop. An
        // IllegalArgumentException is not caught and ends the loop at once.
        for (AuditDetail dtl : details) {
            try {
                lastSeq = audit(dtl);
            } catch (BradatoException ae) {
                if (ex == null) {
                    ex = ae;
                } else {
                    ex.addSuppressed(ae);
                }
            }
        }
        if (ex != null) {
            throw ex;
        }
        // Sequence of the last detail handled in this call; -1 for an empty list or when that last
        // detail was not stored.
        return lastSeq;
    }

    @Override
    public long audit(AuditDetail detail) throws BradatoException {
        // Both ids are checked before anything is stored, since the client id becomes the map key.
        if (detail.getClientId() == null || detail.getId() == null) {
            throw new IllegalArgumentException("ClientId and Id must be set on audit records");
        }

        // Records that isStoreDetail rejects are not kept and get -1 instead of a sequence.
        if (!isStoreDetail(detail.getErrorCode())) {
            return -1L;
        }

        /* Disregard any presented sequence, a new one is assigned here */
        ClientData cd = initClient(detail.getClientId());
        long res;
        // Taking the sequence and appending under the same client lock keeps each client's list in
        // ascending order. Any stored record also marks the client active again and clears its
        // inactive time.
        synchronized (cd) {
            res = sequenceId.getAndIncrement();
            cd.details.add(new MockDetail(res, detail));
            cd.inactiveTime = 0L;
            cd.active = true;
        }
        return res;
    }

    private static boolean isStoreDetail(ErrorCode errorCode) {
        // Stores every record except one whose error code has category "AuditUtilError" and code
        // 1. A null error code is always stored.
        return errorCode == null || !errorCode.getCategory().equals("AuditUtilError") || errorCode.getCode() != 1L; /* no_detail code */
    }

    @Override
    public Iterable<UUID> getActiveClients() throws BradatoException {
        // Evaluated lazily: each new iterator reads the live map, so clients added or deactivated
        // later are seen.
        return new FilteredIterable(true);
    }

    @Override
    public Iterable<UUID> getInactiveClients() throws BradatoException {
        return new FilteredIterable(false);
    }

    /**
     * Walks the shared map's keys and yields only clients whose active flag matches, reading each
     * flag under that client's lock.
     */
    public class FilteredIterable implements Iterable<UUID> {

        private final boolean active;

        public FilteredIterable(boolean active) {
            this.active = active;
        }

        @Override
        public Iterator<UUID> iterator() {
            return new Iterator<UUID>() {
                // The ConcurrentHashMap key view tolerates concurrent changes, so removals during
                // a walk, as in purgeInactiveClients, do not throw.
                private final Iterator<UUID> clientIter = clientMap.keySet().iterator();
                // One-element look-ahead filled by hasNext; null means nothing is buffered.
                private UUID next = null;

                @Override
                public boolean hasNext() {
                    // hasNext finds the next match by calling next and buffering the result,
                    // turning its NoSuchElementException into false. Repeated hasNext calls skip
                    // nothing, because a buffered value is returned as is.
                    if (next == null) {
                        try {
                            next = next();
                            return true;
                        } catch (NoSuchElementException el) {
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                public UUID next() {
                    // A value buffered by hasNext is handed out first and the buffer is cleared.
                    if (next != null) {
                        UUID n = next;
                        next = null;
                        return n;
                    }

                    while (clientIter.hasNext()) {
                        UUID n = clientIter.next();
                        ClientData cd = clientMap.get(n);
                        // A key whose client was removed between reading the key and the get is
                        // skipped.
                        if (cd != null) {
                            synchronized (cd) {
                                if (cd.active == active) {
                                    return n;
                                }
                            }
                        }
                    }
                    throw new NoSuchElementException();
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }

    @Override
    public CloseableIterable<AuditDetail> getAll(UUID clientId, long startSeq, long count) throws BradatoException {
        CloseableArrayList<AuditDetail> res = new CloseableArrayList<>();
        Collector collector = new AuditDetailCollector(res);
        // Filters apply outside-in: NoDetailFilter, then sequence at or above startSeq, then
        // collection. The results are sorted and cut from the end until at most count remain.
        // Example: records 4 to 9 with startSeq 5 and count 3 give 5, 6, 7; a count of 0 or less
        // gives an empty list.
        collector = new SequenceIdFilter(collector, startSeq, Long.MAX_VALUE);
        collector = new NoDetailFilter(collector);
        collect(collector, clientId);
        sort(res);
        while (res.size() > count) {
            res.remove(res.size() - 1);
        }
        return res;
    }

    private static class CloseableArrayList<T> extends ArrayList<T> implements CloseableIterable<T> {

        /**
         * Nothing to release, since the results are already in memory.
         */
        @Override
        public void close() throws IOException {
        }
    }

    @Override
    public Iterable<AuditDetail> getByCorrelationId(UUID clientId, UUID correlationId) throws BradatoException {
        List<AuditDetail> res = new ArrayList<>();
        Collector collector = new AuditDetailCollector(res);
        // Keeps only this client's records whose correlation id equals the requested one, sorted
        // by sequence.
        collector = new CorrelationIdFilter(collector, correlationId);
        collect(collector, clientId);
        return sort(res);
    }

    @Override
    public Iterable<AuditDetail> getAuditDetails(String docId, UUID clientId) throws BradatoException {
        ArrayList<AuditDetail> res = new ArrayList<>();
        // Only this client's records whose id equals docId, sorted by sequence; an unknown client
        // gives an empty list.
        collect(new IdFilter(new AuditDetailCollector(res), docId), clientId);
        return sort(res);
    }

    @Override
    public Iterable<AuditDetail> getAuditDetails(String docId, Date start, Date end) throws BradatoException {
        ArrayList<AuditDetail> res = new ArrayList<>();
        // Searches every client. The date range applies only when both bounds are set, and it
        // includes start but excludes end.
        collect(filter(new IdFilter(new AuditDetailCollector(res), docId), start, end));
        return sort(res);
    }

    @Override
    public Iterable<AuditDetail> getLostDetails(long startSeq, long endSeq) throws BradatoException {
        List<AuditDetail> details = new ArrayList<>();
        Collector collector = new AuditDetailCollector(details);
        // Searches every client for LOST records with sequence in [startSeq, endSeq), sorted
        // ascending. Sequences are global, so the range means the same for every client.
        collector = filter(collector, EnumSet.of(ProcessingResultCode.LOST));
        collector = new SequenceIdFilter(collector, startSeq, endSeq);
        collect(collector);
        return sort(details);
    }

    @Override
    public Iterable<AuditDetail> sort(List<AuditDetail> details) {
        // Sorts the given list in place by ascending sequence and returns that same list, so the
        // list passed in must be modifiable.
        Collections.sort(details, new SequenceIdSort());
        return details;
    }

    private void collect(Collector collector, UUID clientId) throws BradatoException {
        // Feeds one client's records to the collector chain under that client's lock, so a
        // concurrent audit cannot change the list during the walk. An unknown client adds nothing.
        ClientData cd = clientMap.get(clientId);
        if (cd != null) {
            synchronized (cd) {
                for (AuditDetail detail : cd.details) {
                    collector.add(detail);
                }
            }
        }
    }

    private void collect(Collector collector) throws BradatoException {
        // Walks every client, locking each in turn. The combined result has no order across
        // clients until it is sorted.
        for (ClientData cd : clientMap.values()) {
            synchronized (cd) {
                for (AuditDetail detail : cd.details) {
                    collector.add(detail);
                }
            }
        }
    }

    private static Collector filter(Collector results, Date startDate, Date endDate) {
        // A date range applies only when both bounds are given; with one missing, records are not
        // date-checked at all. DateFilter used directly instead opens just the missing end.
        if (startDate != null && endDate != null) {
            return new DateFilter(results, startDate, endDate);
        }
        return results;
    }

    private static Collector filter(Collector results, Set<ProcessingResultCode> codeSet) {
        // A null or empty set means no result-code restriction.
        if (codeSet != null && codeSet.size() > 0) {
            return new ResultCodeFilter(results, codeSet);
        }
        return results;
    }

    /**
     * Base of the filter chain. Each filter holds the next Collector and forwards only the records
     * it accepts, and the innermost collector stores them.
     */
    private static abstract class Collector {

        public abstract void add(AuditDetail detail);
    }

    public static class DocIdCollector extends Collector {

        private final Collection<String> ids;

        public DocIdCollector(Collection<String> ids) {
            this.ids = ids;
        }

        @Override
        public void add(AuditDetail detail) {
            // Skips records with a message class, so only document ids are gathered. Ids are not
            // de-duplicated.
            if (detail.getMessageClass() == null) {
                ids.add(detail.getId());
            }
        }
    }

    public static class AuditDetailCollector extends Collector {

        private final List<AuditDetail> details;

        public AuditDetailCollector(List<AuditDetail> details) {
            this.details = details;
        }

        @Override
        public void add(AuditDetail detail) {
            this.details.add(detail);
        }
    }

    public static class ResultCodeFilter extends Collector {

        private final Collector base;
        private final Set<ProcessingResultCode> codeSet;

        public ResultCodeFilter(Collector base, Set<ProcessingResultCode> codeSet) {
            this.base = base;
            this.codeSet = codeSet;
        }

        @Override
        public void add(AuditDetail detail) {
            if (codeSet.contains(detail.getResultCode())) {
                base.add(detail);
            }
        }
    }

    public static class IdFilter extends Collector {

        private final Collector base;
        private final String id;

        public IdFilter(Collector base, String id) {
            this.base = base;
            this.id = id;
        }

        @Override
        public void add(AuditDetail detail) {
            // The requested id is the receiver of equals, so records with a null id simply don't
            // match.
            if (id.equals(detail.getId())) {
                base.add(detail);
            }
        }
    }

    public static class DateFilter extends Collector {

        private final Collector base;
        private final long startTime, endTime;

        public DateFilter(Collector base, Date startDate, Date endDate) {
            this.base = base;
            // A null bound leaves that side open, which purge relies on for one-sided ranges.
            this.startTime = (startDate != null) ? startDate.getTime() : Long.MIN_VALUE;
            this.endTime = (endDate != null) ? endDate.getTime() : Long.MAX_VALUE;
        }

        @Override
        public void add(AuditDetail detail) {
            Date date = detail.getDate();
            // Start is inclusive and end exclusive, and undated records never match. With start
            // 1000 and end 2000, dates 1000 and 1999 pass but 2000 does not.
            if (date != null && date.getTime() >= startTime && date.getTime() < endTime) {
                base.add(detail);
            }
        }

        /**
         * Removes the client's dated records inside the range while keeping
         * updatedSummaryDetailIndex on the first unsummarized record. The saved summary's totals
         * are not reduced.
         */
        public void removeWithinDateRange(ClientData data) {
            synchronized (data) {
                // Matches are gathered first so the list is not changed while it is being
                // iterated.
                List<AuditDetail> found = new ArrayList<>();
                for (AuditDetail detail : data.details) {
                    Date date = detail.getDate();
                    if (date != null && date.getTime() >= startTime && date.getTime() < endTime) {
                        found.add(detail);
                    }
                }
                // the summary covers the details before its index: keep the index on the first new one
                List<AuditDetail> summarized = data.details.subList(0, data.updatedSummaryDetailIndex);
                // Removing through the subList view also removes from details. Example: index 4
                // over records r0 to r5, with r1 and r5 in range. The view r0 to r3 loses r1, so
                // the index becomes 3; then r5 leaves details, leaving r0, r2, r3, r4 with the
                // index on r4.
                summarized.removeAll(found);
                data.updatedSummaryDetailIndex = summarized.size();
                // removeAll matches by equals, which for MockDetail is identity because MockDetail
                // does not override it.
                data.details.removeAll(found);
            }
        }
    }

    public static class NoDetailFilter extends Collector {

        private final Collector base;

        public NoDetailFilter(Collector base) {
            this.base = base;
        }

        @Override
        public void add(AuditDetail detail) {
            // Same rule as isStoreDetail: drops records with error category "AuditUtilError" and
            // code 1.
            if (detail.getErrorCode() == null || !detail.getErrorCode().getCategory().equals("AuditUtilError") || detail.getErrorCode().getCode() != 1L) {
                base.add(detail);
            }
        }
    }

    public static class SequenceIdFilter extends Collector {

        private final Collector base;
        private final long start, end;

        public SequenceIdFilter(Collector base, long start, long end) {
            this.base = base;
            this.start = start;
            this.end = end;
        }

        @Override
        public void add(AuditDetail detail) {
            // Start inclusive, end exclusive: start 5 and end 8 pass sequences 5, 6 and 7.
            if (detail.getSequenceId() >= start && detail.getSequenceId() < end) {
                base.add(detail);
            }
        }
    }

    public static class CorrelationIdFilter extends Collector {

        private final Collector base;
        private final UUID correlationId;

        public CorrelationIdFilter(Collector base, UUID correlationId) {
            this.base = base;
            this.correlationId = correlationId;
        }

        @Override
        public void add(AuditDetail detail) {
            // The requested id is the receiver of equals, so records without a correlation id
            // don't match.
            if (correlationId.equals(detail.getCorrelationId())) {
                base.add(detail);
            }
        }
    }

    private static class SequenceIdSort implements Comparator<AuditDetail> {
        @Override
        public int compare(AuditDetail a, AuditDetail b) {
            // Long.compare avoids the overflow that subtracting two sequences could cause.
            return Long.compare(a.getSequenceId(), b.getSequenceId());
        }
    }

    @Override
    public void makeInactive(UUID clientId) throws BradatoException {
        ClientData cd = clientMap.get(clientId);
        // Unknown clients are ignored. The time recorded here is what getSummary reports as the
        // inactive time and what purgeInactiveClients compares against; a later audit or heartbeat
        // makes the client active again.
        if (cd != null) {
            synchronized (cd) {
                cd.inactiveTime = System.currentTimeMillis();
                cd.active = false;
            }
        }
    }

    @Override
    public void clientHeartbeat(UUID clientId) throws BradatoException {
        ClientData cd = clientMap.get(clientId);
        // Unknown clients are ignored rather than created. The heartbeat time feeds getSummary's
        // last action time, and the client becomes active.
        if (cd != null) {
            synchronized (cd) {
                cd.lastTime = System.currentTimeMillis();
                cd.active = true;
            }
        }
    }

    /**
     * Wraps a caller's record to replace its sequence with the one audit assigned; every other
     * getter reads through to the wrapped record.
     */
    private static class MockDetail implements AuditDetail {

        private final long seq;
        private final AuditDetail d;

        public MockDetail(long seq, AuditDetail wrapped) {
            this.seq = seq;
            this.d = wrapped;
        }

        @Override
        public long getSequenceId() {
            return seq;
        }

        @Override
        public Date getDate() {
            return d.getDate();
        }

        @Override
        public UUID getClientId() {
            return d.getClientId();
        }

        @Override
        public UUID getCorrelationId() {
            return d.getCorrelationId();
        }

        @Override
        public String getMessageClass() {
            return d.getMessageClass();
        }

        @Override
        public String getId() {
            return d.getId();
        }

        @Override
        public ProcessingResultCode getResultCode() {
            return d.getResultCode();
        }

        @Override
        public String getNode() {
            return d.getNode();
        }

        @Override
        public String getAncestorId() {
            return d.getAncestorId();
        }

        @Override
        public String getParentId() {
            return d.getParentId();
        }

        @Override
        public DocumentMode getDocumentMode() {
            return d.getDocumentMode();
        }

        @Override
        public String getComponent() {
            return d.getComponent();
        }

        @Override
        public ErrorCode getErrorCode() {
            return d.getErrorCode();
        }

        @Override
        public String getExceptionClass() {
            return d.getExceptionClass();
        }

        @Override
        public String getErrorMessage() {
            return d.getErrorMessage();
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("MockDetail [sequenceId=");
            builder.append(getSequenceId());
            // Null fields are left out of the text.
            if (getDate() != null) {
                builder.append(", date=");
                builder.append(getDate());
            }
            if (getClientId() != null) {
                builder.append(", clientId=");
                builder.append(getClientId());
            }
            if (getMessageClass() != null) {
                builder.append(", messageClass=");
                builder.append(getMessageClass());
            }
            if (getId() != null) {
                builder.append(", id=");
                builder.append(getId());
            }
            if (getCorrelationId() != null) {
                builder.append(", correlationId=");
                builder.append(getCorrelationId());
            }
            if (getResultCode() != null) {
                builder.append(", resultCode=");
                builder.append(getResultCode());
            }
            if (getNode() != null) {
                builder.append(", node=");
                builder.append(getNode());
            }
            if (getAncestorId() != null) {
                builder.append(", ancestorId=");
                builder.append(getAncestorId());
            }
            if (getParentId() != null) {
                builder.append(", parentId=");
                builder.append(getParentId());
            }
            if (getDocumentMode() != null) {
                builder.append(", documentMode=");
                builder.append(getDocumentMode());
            }
            if (getComponent() != null) {
                builder.append(", component=");
                builder.append(getComponent());
            }
            if (getErrorCode() != null) {
                builder.append(", errorCode=");
                builder.append(getErrorCode());
            }
            if (getExceptionClass() != null) {
                builder.append(", exceptionClass=");
                builder.append(getExceptionClass());
            }
            if (getErrorMessage() != null) {
                builder.append(", errorMessage=");
                builder.append(getErrorMessage());
            }
            builder.append("]");
            return builder.toString();
        }
    }

    @Override
    public void clientName(UUID clientId, String name) throws BradatoException {
        // Creates the client if needed, so a name can be set before any record is audited.
        ClientData cd = initClient(clientId);
        cd.name = name;
    }

    @Override
    public void purge(UUID clientId) throws BradatoException {
        // Drops the client with all its records and its saved summary, while the sequence counter
        // keeps counting.
        clientMap.remove(clientId);
    }

    @Override
    public void purge(Date start, Date end) throws BradatoException {
        // With neither bound set, every client is removed. With one bound, DateFilter leaves the
        // other side open.
        if (start == null && end == null) {
            truncateAll();
        } else {
            // The filter has no downstream collector because only its range test is used, through
            // removeWithinDateRange.
            DateFilter dateFilter = new DateFilter(null, start, end);
            // remove from within each client
            Iterator<Map.Entry<UUID, ClientData>> it = clientMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, ClientData> entry = it.next();
                System.out.println("UUID: " + entry.getKey().toString());
                // Each client is trimmed under its own lock; a client left with no records stays
                // in the map.
                dateFilter.removeWithinDateRange(entry.getValue());
            }
        }
    }

    @Override
    public int purgeInactiveClients(long lastInactiveTimeToKeep) throws BradatoException {
        int purgeCount = 0;
        // Iterates the live inactive view while purging, which the concurrent map allows. A client
        // is purged only if its inactive time is strictly before lastInactiveTimeToKeep: a
        // threshold of 5000 purges one made inactive at 4999 but keeps one at 5000.
        for (UUID clientId : getInactiveClients()) {
            AuditClientSummary summary = getSummary(clientId);
            // if inactive...
            if (summary.getInactiveTime() != null) {
                if (summary.getInactiveTime().getTime() < lastInactiveTimeToKeep) {
                    purge(clientId);
                    purgeCount++;
                }
            }
        }
        return purgeCount;
    }

    @Override
    public void truncateAll() throws BradatoException {
        // Unlike reset, the sequence counter is kept, so new records continue numbering from where
        // they were.
        clientMap.clear();
    }

    /**
     * Counts stored records per error code and ignores records without one. The message and
     * exception class come from the first record seen for each code, and the row order follows the
     * HashMap, so it is unspecified.
     */
    public List<ErrorRow> getErrorSummary(UUID clientId) {
        ArrayList<ErrorRow> errors = new ArrayList<>();
        Map<ErrorCode, ErrorRow> map = new HashMap<>();
        // initClient creates an empty entry for an unknown id, so asking about a new client
        // registers it.
        ClientData cd = initClient(clientId);
        synchronized (cd) {
            for (AuditDetail ad : cd.details) {
                if (ad.getErrorCode() != null) {
                    ErrorRow row = map.get(ad.getErrorCode());
                    if (row == null) {
                        row = new ErrorRow(ad.getErrorCode(), ad.getErrorMessage(), ad.getExceptionClass());
                        map.put(ad.getErrorCode(), row);
                    }
                    row.incrementCount();
                }
            }
        }
        errors.addAll(map.values());
        return errors;
    }

    @Override
    public void updateSummary(AuditClientSummary summary) throws BradatoException {
        // The saved summary is treated as covering every record stored so far, so later getSummary
        // calls start from it and scan only newer records.
        ClientData cd = initClient(summary.getClientId());
        cd.updatedSummary = summary;
        cd.updatedSummaryDetailIndex = cd.details.size(); // we use the end because the mock impl doesn't persist to a database... only in memory
    }

    @Override
    public void setLastLossDetectionSequence(UUID clientId, long seq) throws BradatoException {
        // Creates the client if needed.
        ClientData cd = initClient(clientId);
        cd.lastLossDetectionSequence = seq;
    }

    @Override
    public long getLastLossDetectionSequence(UUID clientId) throws BradatoException {
        // Also creates an unknown client, which then reports -1.
        ClientData cd = initClient(clientId);
        return cd.lastLossDetectionSequence;
    }
}

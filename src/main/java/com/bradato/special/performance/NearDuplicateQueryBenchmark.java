/*
 * Feeds documents that carry a multi-valued field of random integer signatures, then times
 * near-duplicate queries against them. addDocuments starts numThreads FeederThreads and joins
 * every one of them, so searching starts only after each thread has returned. Each document's
 * values come from a Random seeded by its thread id and index. searchForDocuments reseeds the same
 * way to rebuild the query for document i, which must then find that document, and it draws from
 * an unrelated seed for queries expected to match nothing.
 */
package com.bradato.special.performance;

import com.bradato.app.AbstractIndexAndSearchTest;
import com.bradato.bus.PsbProperties;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;

import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

/**
 * Benchmark that indexes documents with random signature fields and measures
 * the time taken by near-duplicate signature queries.
 */
public class NearDuplicateQueryBenchmark extends AbstractIndexAndSearchTest {

    int numThreads = 1;
    /**
     * Per-thread document count; the match-all search expects numDocs times numThreads hits.
     */
    long numDocs = 1000000;

    /**
     * Zero disables intermediate commits; a positive value commits after every document whose
     * index is a multiple of it, index 0 included.
     */
    long commitFrequency = 0; // how frequently to commit during the load
    int clientBatchSize = 250;  // num docs to process as single request in client (these are small docs)

    // utilized for creation and search
    int NUMSIGS = 100;
    /**
     * Signatures come from nextInt(MAXSIG), so each value lies in 0 to 65535.
     */
    int MAXSIG = 65536;  // 2 bytes as integer

    String dupsigs = "dupsigs";

    @Override
    public void addDocuments() throws Exception {
        super.setCompletionTimeout(600000);

        // Properties override these defaults; the match check in searchForDocuments only rebuilds
        // thread 0's signatures.
        numDocs = PsbProperties.getProperty("numDocs", numDocs);
        numThreads = PsbProperties.getProperty("numThreads", numThreads);

        FeederThread[] threads = new FeederThread[numThreads];

        log.info("Starting %d threads", numThreads);
        for (int i=0; i<threads.length; i++) {
            threads[i] = new FeederThread(i);
            log.info("Start Thread: %s", threads[i]);
            threads[i].start();
        }
        log.info("Started all threads");

        for (int i=0; i<threads.length; i++) {
            log.info("Join Thread: %s", threads[i]);
            threads[i].join();
        }

        log.info("Joined all threads");
    }

    protected class FeederThread extends Thread
    {
        int id;

        FeederThread(int i) {
            id = i;
        }

        @Override
        public void run()
        {
            log.info("%s Preparing to send %d docs", getName(), numDocs);

            DocumentList docs = new DocumentList();
            try {

                for (int i = 0; i < numDocs; i++) {

                    // Thread 0, document 7 gets seed 12352, and searchForDocuments recreates that
                    // seed to rebuild the same signatures.
                    Random random = new Random(12345 + id*100+i);

                    IngestDocument doc = new IngestDocument(getName() + "_" + String.valueOf(i));

                    doc.setField(createRandomSignature(dupsigs, random, NUMSIGS, MAXSIG)); 

                    docs.add(doc);

                    // A batch is sent as soon as it holds clientBatchSize documents, so with 250
                    // the first send happens at i = 249.
                    if (i > 0 && docs.size() == clientBatchSize) {
                        getDocumentClient().feed(docs);
                        docs = new DocumentList();
                    }

                    if (commitFrequency > 0 && i % commitFrequency == 0) {
                        commit();
                        log.info("committing %s %d", getName(), i);
                    }
                }

                // Flushes the remainder; with 1,000,000 documents and batches of 250 the list is
                // empty by this point.
                getDocumentClient().feed(docs);

            } catch (Exception e) {
                // A failure ends only this thread; join still returns, and the count assertion in
                // searchForDocuments then shows the missing documents.
                e.printStackTrace();
            }
        }
    }

    @Override
    @Test
    public void addDocsAndSearch() {
        super.addDocsAndSearch();
    }

    @Override
    public void searchForDocuments() throws Exception
    {
        QueryResponse response = search(new QueryRequest("*:*"));
        assertEquals(numDocs * numThreads, response.getDocuments().getNumberFound());

        long startTime = System.currentTimeMillis();

        //
        // now for the main search test
        //
        int numqueries = 1000;
        int numUnexpectedMatches = 0;

        Random randomForNoMatch = new Random(54321);

        for (int i=0; i<numqueries; i++) {

            // Verify the sig we know matches finds itself
            int id = 0; // NOTE: assumes only 1 feeder thread
            // Same seed that feeder thread 0 used for document i, and both helpers call nextInt
            // the same number of times in the same order, so the query holds exactly that
            // document's values.
            Random randomForMatch = new Random(12345 + id*100+i);
            String q = createRandomQuery(dupsigs, randomForMatch, NUMSIGS, MAXSIG);
            QueryResponse response1 = search(new QueryRequest(q));

            if (response1.getDocuments().getNumberFound() <= 0) {
                System.out.println("Unexpected: Search returned " + response1.getDocuments().getNumberFound());

            }
            Assert.assertTrue(response1.getDocuments().getNumberFound() > 0);
            // Ids are thread name, underscore, index, so the top hit's second part must equal i.
            Assert.assertTrue(i == Integer.valueOf(response1.getDocuments().get(0).getId().split("_")[1]));

            // Verify a sig that doesn't match finds nothing
            q = createRandomQuery(dupsigs, randomForNoMatch, NUMSIGS, MAXSIG);
            response1 = search(new QueryRequest(q));

            // A random query can still reach the minimum by chance, so such hits are counted and
            // logged rather than asserted.
            if (response1.getDocuments().getNumberFound() > 0) {
                System.out.println("Unexpected: Best=" + response1.getDocuments().get(0).getId());
                numUnexpectedMatches++;
            }
        }

        log.info("%d unexpected matches", numUnexpectedMatches);
        // Each iteration issues two queries, hence numqueries*2.
        log.info("%d queries took %d milliseconds", numqueries*2, (System.currentTimeMillis() - startTime));
    }



    public IngestField createRandomSignature(String name, Random random, int numsigs, int maxsig)
    {
        IngestField f = new IngestField(name);
        for (int j=0; j< numsigs; j++) {
            f.addValue(random.nextInt(maxsig));
        }
        return f;
    }


    /**
     * Produces a string such as dupsigs:OR(v1,...,v100,minimum=70); with numsigs 100, at least 70
     * of the values must match.
     */
    public String createRandomQuery(String name, Random random, int numsigs, int maxsig)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append(":");
        sb.append("OR(");
        for (int j=0; j< numsigs; j++) {
            int randint = random.nextInt(maxsig);
            if (j>0) {
                sb.append(",");
            }
            sb.append(randint);
        }

        sb.append(",minimum=");
        sb.append((int)(numsigs*0.70)); // 70% of the signatures must match

        sb.append(")");
        return sb.toString();
    }


    @Override
    protected String[] getAdditionalConfigs() {
        return new String[] {
                "test/conf/NearDuplicateBenchmark-schema.xml"
        };
    }

}

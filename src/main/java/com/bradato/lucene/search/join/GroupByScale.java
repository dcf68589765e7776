/*
 * Times group-by queries over a large index that persists between runs. The test starts the engine
 * and rebuilds the index only when its row count differs from DOCS. It then runs ten uncached
 * group-by-key searches, prints their minimum, maximum and mean times, and stops the engine in
 * every case. Each document carries one sortable, indexed, unstored integer key drawn from
 * MAX_TERMS values, so groups average twenty documents.
 */
package com.bradato.lucene.search.join;

import com.bradato.TestUtils;
import com.bradato.lucene.AbstractLuceneTest;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.schema.SchemaField.Type;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;

import java.util.Random;

import org.junit.Test;

public class GroupByScale extends AbstractLuceneTest {
  public static final int MAX_TERMS = 50000;
  public static final int DOCS = 1000000;
  public static final int COMMIT_INTERVAL = 5000;
  static {
    TestUtils.initializeEnvironment();
  }

  /**
   * The fixed seed gives a rebuilt index the same key sequence each time.
   */
  public final Random random = new Random(138948329834L);
  
  @Override
  protected boolean isDeleteDataDirectory() {
    return false;
  }
  @Override
  protected boolean isMemoryOnlyTest() {
    return false;  
  }

  @Override
  public Schema getSchema() {
    Schema schema = new Schema("default");

    schema.addField(this.getField("key", Type.INTEGER));
    schema.addField(new SchemaField("content"));

    schema.setDefaultSearchField("content");
    return schema;
  }

  public SchemaField getField(String name, Type type) {
    SchemaField sf = new SchemaField(name, type);
    sf.setSort(true);
    sf.setIndexed(true);
    sf.setStored(false);
    
    return sf;
  }
  
  public void index() throws Exception {
    for (int x = 0; x < DOCS; x++) {
      IngestDocument doc = new IngestDocument(Integer.toString(x));
      int t = random.nextInt(MAX_TERMS);
      doc.setField("key", new Number[] { t });
      
      createDocument(doc);
    }
    
    // One commit after the whole loop.
    commit();
  }
  
  @Test
  public void test() throws Exception {
    this.startEngine();
    try {
      // A partial or oversized index is wiped and rebuilt, not topped up.
      if (getTotalRows("*:*") != DOCS) {
        System.err.println("Indexing");
        deleteAll();
        index();
      }
      
      long total = 0L;
      long min = Long.MAX_VALUE;
      long max = 0L;
      int count = 10;
      
      for (int x = 0; x < count; x++) {
        long time = search();
        total += time;
        min = Math.min(min, time);
        max = Math.max(max, time);
      }
      // The average uses integer division: a total of 1005 ms over ten runs prints 100.
      System.err.printf("Min=%dms, Max=%dms, Avg=%dms\n", min, max, total / count);
    } finally {
      this.stopEngine(false);
    }
  }
  
  private long search() throws Exception {
    long t1 = System.currentTimeMillis();
    
    QueryRequest req = new QueryRequest("*:*");
    req.setGroupBy(new String[] { "key" });
    // Turning caching off makes every iteration run the query rather than reuse the first result.
    req.setCacheable(false);
    
    // The measured time covers streaming and collecting the response, not just executing the
    // query.
    QueryResponse res = stream(req, 10000);
    System.err.println("Returned Rows: " + res.getTotalRows());
    
    return System.currentTimeMillis() - t1;
  }
}

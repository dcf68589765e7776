/*
 * Stands in for a query result output stream by collecting every written document, facet bucket
 * and response field into one in-memory QueryResponse, which getQueryResponse returns. The static
 * getResponse helpers drive it from a client-side stream, reading documents or document ids, then
 * facets, then the final response, in that order, and closing the stream at the end. Facets are
 * built in two steps: startFacet and writeFacetBucket fill private copies keyed by name, and
 * writeQueryResponse later merges them into the response's empty facets. The ping result, and so
 * whether keepAlive fails, is set by the test.
 */
package com.bradato.lucene.search.stream;

import com.bradato.client.streaming.StreamMode;
import com.bradato.client.streaming.StreamRequestInfo;
import com.bradato.client.streaming.StreamResponse;
import com.bradato.client.streaming.StreamedResponseClient;
import com.bradato.platform.streaming.QueryResponseStream;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.streaming.StreamingFacetResponse;
import com.bradato.sdk.client.streaming.StreamingQueryResponse;
import com.bradato.sdk.search.QueryFeedback;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.SearchDocumentList;
import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;

public class MockQueryResponseStream implements QueryResponseStream {
  /**
   * The document list is set in each constructor, so write calls can add to it right away.
   */
  private QueryResponse response = new QueryResponse((QueryRequest) null);
  private Map<String, FacetResponse> facets = new HashMap<>();
  private final StreamRequestInfo info;
  private boolean pingRetValue = true;
  
  /**
   * Facet currently receiving buckets; it stays null until startFacet runs, so writeFacetBucket
   * must come after it.
   */
  private FacetResponse currentFacet;

  public MockQueryResponseStream(int bufferSize) {
    info = new StreamRequestInfo();
    info.setBufferSize(bufferSize);
    info.setStreamFacets(true);
    info.setDocumentMode(StreamMode.FULL);
    response.setDocuments(new SearchDocumentList());
  }

  public MockQueryResponseStream(StreamRequestInfo info) {
    this.info = info;
    response.setDocuments(new SearchDocumentList());
  }

  @Override
  public void connect(OutputStream out) {
  }

  @Override
  public void writeResponseDocumentId(String id) {
    response.getDocuments().add(new SearchDocument(id));
  }

  @Override
  public void writeResponseDocument(SearchDocument doc) {
    response.getDocuments().add(doc);
  }

  @Override
  public void startFacet(FacetResponse facet) {
    // A clone is stored so buckets never go into the caller's object; a second facet with the same
    // name replaces the first copy in the map.
    this.currentFacet = facet.clone();
    this.facets.put(facet.getName(), currentFacet);
  }

  @Override
  public void writeFacetBucket(FacetBucket bucket) {
    this.currentFacet.add(bucket);
  }

  @Override
  public void addFeedback(List<QueryFeedback> value) {
    response.addFeedback(value);
  }

  @Override
  public void writeQueryResponse(QueryResponse value) {
    response.setQueryRequest(value.getQueryRequest());
    response.addFeedback(value.getFeedback());
    response.setPlacements(value.getPlacements());
    response.setFacets(value.getFacets());
    
    response.setSearchTime(value.getSearchTime());
    response.setFacetTime(value.getFacetTime());
    response.setResultTime(value.getResultTime());
    response.setHighlightTime(value.getHighlightTime());
    // Offset, max score and hit count go onto the collected document list, keeping the documents
    // already added to it.
    response.getDocuments().setOffset(value.getDocuments().getOffset());
    response.getDocuments().setMaxScore(value.getDocuments().getMaxScore());
    response.getDocuments().setNumberFound(value.getDocuments().getNumberFound());
    
    // Each facet on the incoming response must be empty; buckets collected earlier under its name
    // are appended, and a facet with no streamed buckets stays empty.
    if (response.getFacets() != null) {
      for (FacetResponse f : response.getFacets()) {
        Assert.assertEquals("FacetResponse on QueryResponse should be empty", 0L, f.size());
        
        FacetResponse buckets = facets.get(f.getName());
        
        if (buckets != null) {
          f.addAll(buckets);
        }
      }
    }
  }
  
  public QueryResponse getQueryResponse() {
    return response;
  }

  @Override
  public StreamResponse getStreamResponse() {
    return null;
  }
  
  @Override
  public void startDocuments() throws IOException {
  }

  @Override
  public void endDocuments() throws IOException {
  }

  @Override
  public StreamRequestInfo getStreamRequest() {
    return info;
  }

  @Override
  public void writeException(BradatoException value) throws IOException {
  }

  @Override
  public String getComponentName() {
    return null;
  }

  @Override
  public void setComponentName(String compName) {
  }
  
  public static QueryResponse getResponse(StreamingQueryResponse st) throws Exception {
    return getResponse((StreamedResponseClient) st, Integer.MAX_VALUE);
  }
  
  @SuppressWarnings("resource")
  public static QueryResponse getResponse(StreamedResponseClient stream, int max) throws Exception {
    try {
      MockQueryResponseStream mock = new MockQueryResponseStream(1000);
      System.err.println(stream.getStreamResponse());
      
      // The stream config decides whether ids or full documents are read; ids become bare
      // SearchDocuments.
      if (stream.getStreamConfig().isStreamDocumentIds()) {
        Iterable<String> docs = stream.getDocumentIds();
        
        // A second request for the same iterable must throw IOException, checking that the stream
        // hands out its documents only once.
        try {
          stream.getDocumentIds();
          Assert.fail("Expected failure");
        } catch (IOException e) {
        }
        
        int cnt = 0;
        for (String s : docs) {
          // The count is checked before adding, so a max of 3 keeps exactly three documents, and
          // the finally block still closes the stream on this early return.
          if (cnt++ == max) {
            // limit reached: return only the documents, without facets or response data
            return mock.getQueryResponse();
          }
          mock.writeResponseDocument(new SearchDocument(s));
        }
      } else {
        Iterable<SearchDocument> docs = stream.getDocuments();
        
        try {
          stream.getDocuments();
          Assert.fail("Expected failure");
        } catch (IOException e) {
        }
        
        int cnt = 0;
        
        for (SearchDocument s : docs) {
          if (cnt++ == max) {
            return mock.getQueryResponse();
          }
          mock.writeResponseDocument(s);
        }
      }
      
      // Facets are read only after all documents have been drained.
      Iterable<StreamingFacetResponse> facets = stream.getFacets();
      
      for (StreamingFacetResponse streamFac : facets) {
        mock.startFacet(streamFac.getFacetResponse());
        
        for (FacetBucket bucket : streamFac) {
          mock.writeFacetBucket(bucket);
        }
      }
      
      // The response summary comes last, after documents and facets, so the buckets collected
      // above are ready to merge into it.
      QueryResponse res = stream.getQueryResponse();
      
      mock.writeQueryResponse(res);
      return mock.getQueryResponse();
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      // Failures are printed and rethrown both while reading and while closing the stream.
      try {
        stream.close();
      } catch (Exception e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  public void setPingRetValue(boolean b) {
   this.pingRetValue = b;
  }

  @Override
  public boolean ping() {
    return pingRetValue;
  }

  @Override
  public void handlePing() throws IOException {
    keepAlive(true);
  }

  @Override
  public void keepAlive(boolean force) throws IOException {
    // After setPingRetValue(false), keepAlive and handlePing throw IOException, which lets a test
    // simulate a lost connection.
    if (!ping()) {
      throw new IOException("Output stream is no longer connected");
    }
  }
}

/*
 * Search client stub that never contacts a server. Queries produce a QueryResponse built from the
 * request, document and schema lookups return null, and streaming searches return a response whose
 * documents, ids and facets are empty lists.
 */
package com.bradato.client;

import com.bradato.sdk.client.SearchClient;
import com.bradato.sdk.client.streaming.StreamingFacetResponse;
import com.bradato.sdk.client.streaming.StreamingQueryResponse;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.StreamingQueryRequest;

import java.util.ArrayList;

public class MockSearchClient implements SearchClient {

   public QueryResponse search(final QueryRequest query) {
      return new QueryResponse(query);
   }

   @Override
   public SearchDocument getDocumentById(final String documentId) {
      return null;
   }

   public QueryResponse search(final String query) {
      // The string form is wrapped in a QueryRequest and handled by the request overload.
      return this.search(new QueryRequest(query));
   }

   public Schema getDefaultSchema() {
      return null;
   }

   public Schema getSchema(final String schemaName) {
      return null;
   }

   /**
    * The workflow is ignored, so it has no effect on later searches.
    */
   public void setClientWorkflow(final String workflow) {
      // noop
   }

   @Override
   public StreamingQueryResponse search(final StreamingQueryRequest req) {
      // Each streaming search gets a new, independent empty response.
      return new StreamResponse();
   }

   /**
    * Empty streaming result; each getter builds a new empty list on every call, so nothing is
    * shared between callers.
    */
   private static class StreamResponse implements StreamingQueryResponse {

      @Override
      public Iterable<SearchDocument> getDocuments() {
         return new ArrayList<>();
      }

      @Override
      public Iterable<String> getDocumentIds() {
         return new ArrayList<>();
      }

      @Override
      public Iterable<StreamingFacetResponse> getFacets() {
         return new ArrayList<>();
      }

      @Override
      public QueryResponse getQueryResponse() {
         // Built from a null request because no QueryRequest is kept here.
         return new QueryResponse(null);
      }

      @Override
      public void close() {
      }

      @Override
      public void cancel() {
      }

   }
}

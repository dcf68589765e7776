/*
 * Static JUnit helpers that check query responses, their facets and returned document sets, plus a
 * builder for a one-document DocumentList used as test input. Helpers that return the response
 * they were given let several checks be chained on one result. TEST_CLIENT_ID is state shared by
 * the whole class: every list built by createDocumentList carries the same client id.
 */
package com.bradato;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ErrorCode;
import com.bradato.sdk.esb.MessageId;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetResponse;
import com.bradato.sdk.search.query.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Assert;

/**
 * This class should contain any useful static methods for testing response models.
 */
public class ModelTestUtils {
	/**
	 * Drawn once when the class loads, so it is the same for all lists built in one JVM run and
	 * different across runs.
	 */
	public static final UUID TEST_CLIENT_ID = UUID.randomUUID();

	public static void assertErrorCode(BradatoException ex, ErrorCode code) {
		// A null code throws NullPointerException here; the stack trace is printed before failing
		// so the exception's origin shows in the test output.
		if (!code.equals(ex.getErrorCode())) {
			ex.printStackTrace();
			Assert.fail(String.format("Exception's error code != %s", code));
		}
	}
	
	public static Query getFirstQueryFilter(QueryResponse response) {
		return getFirstQueryFilter(response.getQueryRequest());
	}
	
	public static Query getFirstQueryFilter(QueryRequest request) {
		// Returns from inside the loop on its first pass, so this yields the first filter, or null
		// when there are no filters.
		for (Query filter : request.getFilters()) {
			return filter;
		}
		return null;
	}
	
	public static QueryResponse assertDocSet(QueryResponse response, String ... ids) throws BradatoException {
		// Passing the documents' own size as sz makes the count check compare the distinct
		// expected ids with the number of returned documents.
		assertSearchDocSet(response.getDocuments(), 
				response.getDocuments().size(), 
				ids);
		return response;
	}

	public static FacetResponse assertBuckets(QueryResponse response, String field, int buckets) {
		FacetResponse facet = response.getFacet(field);
		Assert.assertNotNull(String.format("%s facet does not exist", field), facet);

		Assert.assertEquals(buckets, facet.size());
		
		return facet;
	}

	public static FacetBucket assertBucketCount(FacetResponse facet, String label, long count) {
		FacetBucket bucket = facet.getBucket(label);
		// A negative count, such as -1, asserts that the bucket is absent; zero or more requires
		// the bucket with exactly that count.
		if (count > -1) {
			Assert.assertNotNull(String.format("facet missing bucket %s", label), bucket);
			Assert.assertEquals(String.format("facet has wrong count for bucket %s", label), count, bucket.getCount());
		} else {
			Assert.assertNull(bucket);
		}
		
	   return bucket;
	}


	/**
	 * Same count rule as the other assertBucketCount overload, but the facet is first looked up by
	 * field and must exist.
	 */
	public static void assertBucketCount(QueryResponse response, String field, String bucket, int count) {
		FacetResponse facet = response.getFacet(field);
		Assert.assertNotNull(String.format("%s facet does not exist", field), facet);

		FacetBucket b = facet.getBucket(bucket);
		if (count > -1) {
			Assert.assertNotNull(String.format("%s facet missing bucket %s", field, bucket), b);
			Assert.assertEquals(String.format("%s facet has wrong count for bucket %s", field, bucket), count, b.getCount());
		} else {
			Assert.assertNull(b);
		}
	}


	public static SearchDocument assertDocument(QueryResponse response, String id) {
		SearchDocument doc = response.getDocuments().getDocument(id);
		Assert.assertNotNull(String.format("response does not contain %s", id), doc);
		return doc;
	}

	public static void assertIngestDocSet(Iterable<IngestDocument> docs, int sz, 
			 String ... ids) throws BradatoException {
		HashSet<String> seen = new HashSet<String>();
		HashSet<String> set = new HashSet<String>();
		for (String id : ids) {
			set.add(id);
		}
		// Duplicates in ids collapse in the set, so ids "a","a","b" expect 2 hits, not 3.
		Assert.assertEquals("got expected number of hits", set.size(), sz);
		
		System.out.println(docs);
		System.out.println(Arrays.toString(ids));
		
		for (IngestDocument doc : docs) {
			// Each document must be expected, and the next assertion rejects a second document
			// with an id already seen.
			Assert.assertTrue("Docid '" + doc.getId() + "' in set?", set.contains(doc.getId()));
			Assert.assertFalse(seen.contains(doc.getId()));
			seen.add(doc.getId());
		}
		// Together with the size check, this ensures every expected id was returned exactly once.
		Assert.assertEquals("All items were seen", set.size(), seen.size());
	}

	/**
	 * Same checks as assertIngestDocSet, applied to search documents.
	 */
	public static void assertSearchDocSet(Iterable<SearchDocument> docs, int sz, 
			 String ... ids) throws BradatoException {
		HashSet<String> seen = new HashSet<String>();
		HashSet<String> set = new HashSet<String>();
		for (String id : ids) {
			set.add(id);
		}
		Assert.assertEquals("got expected number of hits", set.size(), sz);
		
		System.out.println(docs);
		System.out.println(Arrays.toString(ids));
		
		for (SearchDocument doc : docs) {
			Assert.assertTrue("Docid '" + doc.getId() + "' in set?", set.contains(doc.getId()));
			Assert.assertFalse(seen.contains(doc.getId()));
			seen.add(doc.getId());
		}
		Assert.assertEquals("All items were seen", set.size(), seen.size());
	}

	public static QueryResponse assertDocIDs(QueryResponse response, String ... ids) throws BradatoException {
		//make sure the right documents were returned
		String[] actual = new String[response.getDocuments().size()];
		for (int i = 0; i < actual.length; i++) {
			actual[i] = response.getDocuments().get(i).getId();
		}
		// List comparison, so the ids must match the returned documents in the same order.
		Assert.assertEquals("assertDocIDs", Arrays.asList(ids), Arrays.asList(actual));
		return response;
	}
	
	/**
	 * Assert that the provided response contains the expected number of total rows.
	 * 
	 * @param response response to check
	 * @param rows expected number of total rows
	 * @return the input response, to allow chaining of additional assertions
	 */
	public static final QueryResponse assertTotalRows(QueryResponse response, int rows) {
		return assertTotalRows(response, (long)rows);
	}


	/**
	 * Assert that the provided response contains the expected number of total rows.
	 * 
	 * @param response response to check
	 * @param rows expected number of total rows
	 * @return the input response, to allow chaining of additional assertions
	 */
	public static final QueryResponse assertTotalRows(QueryResponse response, long rows) {
		// The failure message carries the query string and all returned ids to show what came
		// back.
		Assert.assertEquals(response.getQueryRequest().getQueryString() + 
				" returned: " + getAllDocIds(response),
				rows, response.getTotalRows());
		return response;
	}

	public static List<String> getAllDocIds(QueryResponse resp) {
		List<String> ids = new ArrayList<String>();
		// A response with null documents yields an empty list rather than failing.
		if (resp.getDocuments() != null) {
			for (SearchDocument doc : resp.getDocuments()) {
				ids.add(doc.getId());
			}
		}
		return ids;
	}

	public static DocumentList createDocumentList(int id, String... workflows) {
		DocumentList sm = new DocumentList();
		// A negative id leaves the message id unset, but the document id still uses it, so -1
		// gives document id "-1".
		if (id >= 0) {
			sm.setMessageId(new MessageId(id));
		}
		sm.setClientId(TEST_CLIENT_ID);
		IngestDocument doc = new IngestDocument(Integer.toString(id));
		sm.add(doc);
		// The workflow queue is set only when at least one workflow is given.
		if (workflows.length > 0) {
			sm.setWorkflowQueue(workflows);
		}
		return sm;
	}
}

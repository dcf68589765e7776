/*
 * Runs one search query built from its settings and checks the response against optional
 * expectations: an exact total row count and, for chosen result positions, the first value of a
 * named field. Expectations are added before run is called. run sends the query once and logs
 * request and result details when debug is on. It then counts each failed check and returns that
 * count; any exception thrown while building, sending or checking is logged and counted as one
 * error rather than propagated.
 */
package com.bradato.testing;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.SearchClient;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.util.BradatoLogger;

import java.util.ArrayList;
import java.util.List;

public class RelevanceQueryTester 
{
	private BradatoLogger log = BradatoLogger.getLogger(RelevanceQueryTester.class);
	
	private static final String DEFAULT_QUERY_STRING = "*:*";
	private static final String DEFAULT_QUERY_LANGUAGE = "simple";

	private boolean debug;
	private String queryString;
	private String queryLanguage;
	private String[] queryWorkflows;
	private int numRows;
	private int offset;
	private String acronymsMode;
	
	/**
	 * A value of -1 disables the row-count check; any value of 0 or more is compared with the
	 * response's total rows.
	 */
	private int numExpectedResults = -1;
	/**
	 * The three lists are parallel: index i in each holds one expected position, field name and
	 * value, and only add keeps them in step.
	 */
	private List<Integer> expectedResultPositions;
	private List<String> expectedFieldNames;
	private List<String> expectedFieldValues;
	
	public RelevanceQueryTester()
	{
		this.debug = false;
		this.queryString = DEFAULT_QUERY_STRING;
		this.queryLanguage = DEFAULT_QUERY_LANGUAGE;
		this.queryWorkflows = null;
		this.numRows = 20;
		this.offset = 0;
		this.acronymsMode = "off";
		this.numExpectedResults = -1;
		this.expectedResultPositions = new ArrayList<Integer>();
		this.expectedFieldNames = new ArrayList<String>();
		this.expectedFieldValues = new ArrayList<String>();
	}
	
	public void setDebug(boolean value)
	{
		debug = value;
	}
	
	public void setQueryString(String value)
	{
		queryString = value;
	}
	
	public void setQueryLanguage(String value)
	{
		queryLanguage = value;
	}
	
	public void setQueryWorkflows(String[] value)
	{
		queryWorkflows = value;
	}
	
	public void setAcronymsMode(String value)
	{
		acronymsMode = value;
	}
	
	public void setNumExpectedResults(int value)
	{
		numExpectedResults = value;
	}
	
	/**
	 * Positions are zero-based indexes into the response's document list, not into the full set of
	 * matching rows.
	 */
	public void add(int expectedResultPosition, String fieldName, String fieldValue)
	{
		expectedResultPositions.add(expectedResultPosition);
		expectedFieldNames.add(fieldName);
		expectedFieldValues.add(fieldValue);
	}
	
	public int run(SearchClient searchClient, int slop) throws BradatoException
	{
		int numErrors = 0;
		try
		{
			QueryRequest request = new QueryRequest(queryString, queryLanguage);
			// The workflow queue is set only when workflows were given; otherwise the request
			// keeps its own default.
			if (queryWorkflows != null)
			{
				request.setWorkflowQueue(queryWorkflows);
			}
			request.setRows(numRows);
			request.setOffset(offset);
			request.setAcronymsMode(QueryRequest.AcronymsMode.fromExternal(acronymsMode));
			QueryResponse response = searchClient.search(request);
			
			if (debug) 
			{
				log.info("Query string: %s", queryString);
				log.info("numRows: %s", numRows);
				log.info("offset: %s", offset);
				log.info("acronymsMode: %s", acronymsMode);
				log.info("response.getTotalRows()=%d", response.getTotalRows());

				String titleField = "title"; // TODO: fix this to accept a field name (default title)

				for (SearchDocument doc: response.getDocuments()) {
					String docID = doc.getId();
					// IDs longer than 100 characters are cut to their first 100 for the log, with
					// the full length shown; a 250-character ID prints 100 characters plus "total
					// length=250".
					if (docID.length() > 100) {
						log.info("doc.getID(): %s... (total length=%d)", docID.substring(0, 100), docID.length());
					} else {
						log.info("doc.getID(): %s", docID);
					}
					log.info("doc.%s: %s", titleField, doc.getFirstValue(titleField).stringValue());
				}
			}

			if (numExpectedResults >= 0 )
			{
				if( numExpectedResults != response.getTotalRows() )
				{
					log.info("Error: expected %d results, but %d were found", numExpectedResults, response.getTotalRows());
					numErrors++;
				}
			}
			
			for( int i = 0; i < expectedResultPositions.size(); i++ )
			{
				Integer expectedResultPosition = expectedResultPositions.get(i);
				String expectedFieldName = expectedFieldNames.get(i);
				String expectedFieldValue = expectedFieldValues.get(i);
				
				SearchDocument doc = null;
				// A position past the end of the returned list is reported the same way as a null
				// document; position 5 with only 3 documents counts one error.
				if (response.getDocuments().size() > expectedResultPosition)
				{
					doc = response.getDocuments().get(expectedResultPosition);
				}
				if (doc == null)
				{
					log.info("Error: document at position %d was null or not found?", expectedResultPosition);
					numErrors++;
				}
				else 
				{
					// Only the field's first value is compared, using exact, case-sensitive string
					// equality.
					if (!expectedFieldValue.equals(doc.getFirstValue(expectedFieldName).stringValue()))
					{
						log.info("Error: at position %d, expected \"%s:%s\", got \"%s\"", 
								expectedResultPosition, expectedFieldName, expectedFieldValue, doc.getFirstValue(expectedFieldName));
						numErrors++;
					}
				}
			}
		}
		catch (Exception ex)
		{
			// A failure anywhere above adds one error and skips the checks not yet reached, so the
			// count can be lower than the number of failing expectations.
			log.info("Caught exception while processing query \"%s\": %s", queryString, ex.toString());
			numErrors++;
		}
		
		log.info("%d errors encountered while running query \"%s\"", numErrors, queryString);
		return numErrors;
	}

}

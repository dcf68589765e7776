/*
 * Builds a suite of relevance query tests from an XML file and runs them against a search client,
 * judging the total error count against thresholds. read parses the global params and query
 * defaults first. It then turns each test element into a configured RelevanceQueryTester whose
 * language, workflows and acronyms mode fall back to those defaults, and whose expectations come
 * from the expect element. run executes every tester in order and sums their error counts. It
 * returns false only when that sum exceeds the error threshold; the warning threshold changes only
 * what is logged.
 */
package com.bradato.testing;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.SearchClient;
import com.bradato.util.BradatoLogger;
import com.bradato.util.ObjectUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class RelevanceTestDriver {
	private BradatoLogger log = BradatoLogger.getLogger(RelevanceTestDriver.class);

	/**
	 * Both thresholds default to 0, so by default a single error fails the run.
	 */
	private boolean debug = false;
	private int errorThreshold = 0;
	private int warningThreshold = 0;
	private int slop = 0;

	public void setDebug(boolean value) {
		this.debug = value;
	}

	public void setErrorThreshold(int value) {
		this.errorThreshold = value;
	}

	public void setWarningThreshold(int value) {
		this.warningThreshold = value;
	}

	public void setSlop(int value) {
		this.slop = value;
	}

	public void add(RelevanceQueryTester relevanceQueryTester) {
		this.relevanceQueryTesters.add(relevanceQueryTester);
	}

	/**
	 * Filled by read through add; the constructor is private, so instances come only from read.
	 */
	private List<RelevanceQueryTester> relevanceQueryTesters;

	private RelevanceTestDriver() {
		this.relevanceQueryTesters = new ArrayList<RelevanceQueryTester>();
	}

	public static RelevanceTestDriver read(File xmlFile) throws DocumentException, Exception {
		SAXReader reader = new SAXReader();
		// do not resolve external entities from the test file
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document document = reader.read(xmlFile);

		RelevanceTestDriver relevanceTestDriver = new RelevanceTestDriver();
		
		// debug is kept as a local so that the same value is passed to every tester created below.
		boolean debug = false;
		String defaultQueryLanguage = "simple";
		String defaultAcronymsMode = "off";
		String[] defaultWorkflowsArray = null;
		Node node = document.selectSingleNode("/relevancetest/params/debug");
		if (node != null) {
			String value = node.valueOf("@value");
			debug = ObjectUtils.toBooleanValue(value, debug);
			relevanceTestDriver.setDebug(debug);
		}
		node = document.selectSingleNode("/relevancetest/params/warningthreshold");
		if (node != null) {
			String value = node.valueOf("@value");
			// An element that is present without a numeric value attribute makes parseInt throw,
			// which aborts read.
			relevanceTestDriver.setWarningThreshold(Integer.parseInt(value));
		}
		node = document.selectSingleNode("/relevancetest/params/errorthreshold");
		if (node != null) {
			String value = node.valueOf("@value");
			relevanceTestDriver.setErrorThreshold(Integer.parseInt(value));
		}
		// The slop value is stored and handed to each tester's run.
		node = document.selectSingleNode("/relevancetest/params/indexslop");
		if (node != null) {
			String value = node.valueOf("@value");
			relevanceTestDriver.setSlop(Integer.parseInt(value));
		}
		node = document.selectSingleNode("/relevancetest/params/querydefaults");
		if (node != null) {
			// The language default is replaced whenever the attribute exists, so even an empty
			// language attribute overrides "simple"; the workflows default is taken only when its
			// value is non-empty.
			if (node.selectSingleNode("language/@value") != null) {
				defaultQueryLanguage = node.valueOf("language/@value");
			}
			String defaultWorkflows = node.valueOf("workflows/@value");
			if (!defaultWorkflows.isEmpty()) {
				defaultWorkflowsArray = parseWorkflowsArray(defaultWorkflows);
			}
		}
		
		List<Node> testNodes = document.selectNodes("/relevancetest/tests/test");
		for( Node testNode : testNodes )
		{
			// read requires every test element to have both a query child and an expect child.
			Node queryNode = testNode.selectSingleNode("query");
			Node queryLanguageNode = queryNode.selectSingleNode("@language");
			String queryLanguage = defaultQueryLanguage;
			if (queryLanguageNode != null)
			{
				queryLanguage = queryNode.valueOf( "@language" );
			}
			String query = queryNode.valueOf("text()");
			Node expectNode = testNode.selectSingleNode("expect");
			RelevanceQueryTester relevanceQueryTester = new RelevanceQueryTester();
			relevanceQueryTester.setDebug(debug);
			System.out.println("Query=" + query + ", language=" + queryLanguage);
			relevanceQueryTester.setQueryString( query );
			relevanceQueryTester.setQueryLanguage( queryLanguage );
			
			// A per-query workflows attribute replaces the defaults entirely rather than adding to
			// them.
			String[] workflowsArray = defaultWorkflowsArray;
			Node workflowsAttribute = queryNode.selectSingleNode("@workflows");
			if (workflowsAttribute != null)
			{
				String workflows = queryNode.valueOf("@workflows");
				System.out.println("workflows:" + workflows);
				workflowsArray = parseWorkflowsArray(workflows);
			}
			
			if (workflowsArray != null)
			{
				relevanceQueryTester.setQueryWorkflows( workflowsArray );
			}
			
			Node acronymsModeNode = queryNode.selectSingleNode("@acronymsMode");
			String acronymsMode = defaultAcronymsMode;
			if( acronymsModeNode != null )
			{
				acronymsMode = queryNode.valueOf( "@acronymsMode" );
			}
			relevanceQueryTester.setAcronymsMode( acronymsMode );
			
			// The count check is enabled only if numresults has a value attribute; otherwise the
			// tester keeps -1 and skips that check.
			Node expectedResultsNode = expectNode.selectSingleNode("numresults/@value");
			if (expectedResultsNode != null)
			{
				String expectedResults = testNode.valueOf("expect/numresults/@value");
				relevanceQueryTester.setNumExpectedResults(Integer.parseInt(expectedResults));
			}
			
			// Each field of a result element becomes a separate expectation at the same index, so
			// a result with two fields adds two entries and can yield two errors.
			for (Object resultObj : expectNode.selectNodes("result"))
			{
				Node resultNode = (Node)resultObj;
				
				Integer index = Integer.parseInt(resultNode.valueOf("@index"));
				for (Object fieldObj : resultNode.selectNodes("field"))
				{
					Node fieldNode = (Node)fieldObj;
					String fieldname = fieldNode.valueOf("@name");
					String fieldvalue = fieldNode.valueOf("text()");
					relevanceQueryTester.add(index, fieldname, fieldvalue);
				}
			}
			
			relevanceTestDriver.add(relevanceQueryTester);
		}
		
		return relevanceTestDriver;
	}
	
	public boolean run(SearchClient searchClient) throws BradatoException
	{
		boolean passed = true;
		int totalErrors = 0;
		
		for( RelevanceQueryTester relevanceQueryTester : this.relevanceQueryTesters )
		{
			int numErrors = relevanceQueryTester.run( searchClient, this.slop );
			totalErrors += numErrors;
		}
		
		// The error threshold is checked first; with errorThreshold 5 and warningThreshold 2, a
		// total of 6 fails, 3 only warns, and 1 passes with a note.
		if( totalErrors > this.errorThreshold )
		{
			log.info("ERROR: %d errors encountered while running relevance tests", totalErrors);
			passed = false;
		}
		else if( totalErrors > this.warningThreshold )
		{
			log.info("WARNING: %d errors encountered while running relevance tests", totalErrors);
		}
		else if( totalErrors > 0 )
		{
			log.info("%d errors (within tolerance) encountered while running relevance tests", totalErrors);
		}
		else
		{
			log.info("No errors encountered while running relevance tests!");
		}
		
		return passed;
	}

	/**
	 * Splits on commas and trims the whitespace around each comma, so "a , b,c" gives "a", "b",
	 * "c". Whitespace at the very start or end of the whole string stays on the first or last
	 * entry, and trailing empty entries are dropped by split.
	 */
	private static String[] parseWorkflowsArray(String workflows) {
		return workflows.split("\\s*,\\s*");
	}
}

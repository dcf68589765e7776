/*
 * Test helpers for building and inspecting a running platform instance. The getConfiguration
 * overloads resolve test file names to URIs and load them into a fresh Configuration named by
 * getMethodName(). They can also install a local-only topology and register the loaded connectors
 * in the ConnectorDefinitionStore service. Other builders start from bradato.xml, a
 * Velocity-rendered template, or add ingest, query and webapp features on top. CountedPassThru and
 * CapturingPassThru are pipeline components that count or record the messages passing through
 * them, so tests can poll those counts locally or through node URIs. Further helpers assert on
 * HTTP responses, dump search results as delimited text, wait for local document processing to
 * drain, and run connectors.
 */
package com.bradato;

import com.bradato.admin.api.DiagnosticsApi;
import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.Bradato;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.ConfigurationUtils;
import com.bradato.app.config.SingleInstance;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.feature.serversdk.StageWrapper;
import com.bradato.app.config.global.ConfigurationFactory;
import com.bradato.app.config.global.Topology;
import com.bradato.app.config.spring.BeanCreator;
import com.bradato.bus.Resources;
import com.bradato.configuration.features.core.DeployWebapp;
import com.bradato.configuration.features.core.Ingestion;
import com.bradato.configuration.features.core.Query;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.store.connectordefinition.ConnectorDefinitionStore;
import com.bradato.platform.transformer.query.ParseQueryString;
import com.bradato.platform.util.VelocityUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.ConnectorApi;
import com.bradato.sdk.client.SearchClient;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.MessageHistory;
import com.bradato.sdk.esb.MessageId;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.StringMessage;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.FileBasedContentPointer;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.SearchDocumentList;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.SearchFieldValue;
import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetResponse;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.server.component.Stage;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.test.EsbTestUtils;
import com.bradato.test.WaitableLong;
import com.bradato.util.BradatoLogger;
import com.bradato.util.HTTPUtils;
import com.bradato.util.MessageUtils;
import com.bradato.util.ModelStringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

public class TestUtils extends EsbTestUtils {

	/**
	 * Shared with ModelTestUtils so messages stamped by createMessage and documents built there
	 * carry the same client id.
	 */
	public static final UUID TEST_CLIENT_ID = ModelTestUtils.TEST_CLIENT_ID;

	/**
	 * Defaults to the local-only topology, skips the store so each connector found in the files is
	 * pushed into the ConnectorDefinitionStore service, and replaces properties.
	 */
	public static Configuration getConfiguration(String... fileNames) throws BradatoException {
		return getConfiguration(true, false, fileNames);
	}
	
	/***
	 * Retrieve the location of configuration files that make up an already-loaded (imported) configuration
	 *
	 * @param cfg A Configuration object that was already loaded via ConfigurationFactory.configure()
	 * @return A String list of files (with full path information) that would make up this configuration
	 * 
	 */
	public static String[] getConfigurationFilesFromImportedConfiguration(Configuration cfg) {
		// Loaded configuration files come first, then property files. Only the path part of each
		// URI is kept, so scheme and host are dropped.
		List<String> allFiles = new ArrayList<String>();
		Iterator<URI> it = cfg.getLoadedFiles().iterator();
		while (it.hasNext()) {
			allFiles.add(it.next().getPath());
		}
		it = cfg.getLoadedPropertyFiles().keySet().iterator();
		while (it.hasNext()) {
			allFiles.add(it.next().getPath());
		}
		return allFiles.toArray(new String[0]);
	}
	
	/***
	 * Retrieve a runtime (post-processed) configuration based on files from an already-loaded Configuration
	 * 
	 * 
	 * @param cfg A Configuration object that was already loaded via ConfigurationFactory.configure()
	 * @return A new Configuration object that was loaded with ConfigurationFactory.configure()
	 */
	public static Configuration getRuntimeConfigurationFromImportedConfiguration(Configuration cfg) throws BradatoException {
		// The new Configuration keeps the source's application name. The collected paths are
		// turned back into URIs through getTestUri, so they must resolve through that same lookup.
		Configuration runtimeCfg = new Configuration(cfg.getApplicationName());
		ConfigurationFactory.configure(runtimeCfg, toUriList(getConfigurationFilesFromImportedConfiguration(cfg) ));
		return runtimeCfg;
	}
	
	/**
	 * Order is preserved, one URI per input string; an empty array yields an empty URI array.
	 */
	private static URI[] toUriList(String[] files) {
		List<URI> uriList = new ArrayList<URI>();
		for (String file : files) {
			uriList.add(getTestUri(file));
		}
		return uriList.toArray(new URI[0]);
	}


	public static Configuration getConfiguration(boolean useDefaultTopology, boolean useStore, String... fileNames) throws BradatoException {
	    // Delegates with a null environment and property replacement switched on.
	    return getConfiguration(null, useDefaultTopology, useStore, true, fileNames);	
	}

    public static Configuration getConfiguration(boolean useDefaultTopology, boolean useStore, boolean replaceProperties, URI... uris) throws BradatoException {
	    // The configuration is named after the value getMethodName() returns, which ties it to the
	    // calling test.
	    Configuration cfg = new Configuration(getMethodName());
        // The local-only topology is installed before any file is read. A configuration that
        // defines its own topology should pass false here.
        if (useDefaultTopology) {
    		cfg.setTopology(ConfigurationFactory.configureLocalOnly(useStore));
        }
		ConfigurationFactory fac = new ConfigurationFactory(cfg, replaceProperties);
        
		fac.configure(uris);
		// Without the store, connectors would exist only in the Configuration. Each one by name is
		// added to the ConnectorDefinitionStore obtained from ServiceFactory.
		if (!useStore) {
			for (String nm : cfg.getConnectorNames()) {
				((ConnectorDefinitionStore)ServiceFactory.getService(ConnectorDefinitionStore.class)).add(cfg.getConnector(nm));
			}
		}
		return cfg;
	}
	
   public static Configuration getConfiguration(String environment, boolean useDefaultTopology, boolean useStore, boolean replaceProperties, String... fileNames) throws BradatoException {
       // One URI per file name, in the same order, each resolved through getTestUri.
       URI[] realUris = new URI[fileNames.length];
       for (int i = 0; i < realUris.length; i++) {
           realUris[i] = getTestUri(fileNames[i]);
       }
       return getConfiguration(useDefaultTopology, useStore, replaceProperties, realUris);
   }

	/**
	 * A convenience method for calling getConfiguration(fileNames) without the defaulted topology being set.  You would
	 * use this method when the configuration you're loading is expected to contain an already-defined topology.
	 */
	public static Configuration getConfigurationWithoutDefaultedTopology(String... fileNames) throws BradatoException {
		return getConfiguration(false, false, fileNames);
	}
	
	public static Configuration getDefaultConfiguration(String... extraConfigFiles) throws BradatoException {
		// bradato.xml is always loaded first and any extra files after it, so later files see its
		// definitions.
		String[] baseConfigs = new String[] { "bradato.xml" };
		List<String> configs = new ArrayList<String>(Arrays.asList(baseConfigs));
		configs.addAll(Arrays.asList(extraConfigFiles));
		URI[] cfgUris = new URI[configs.size()];
		Configuration cfg = new Configuration(getMethodName());
		for (int i = 0; i < cfgUris.length; i++) {
			// Unlike getConfiguration, these names resolve as config resources through Resources,
			// not through getTestUri.
			cfgUris[i] = Resources.getConfigResourceUriSafely(configs.get(i));
		}
		// A fresh Configuration is compared with an empty Topology; when they are equal, the
		// local-only topology without the store is installed before configuring.
		if(cfg.getTopology().equals(new Topology())) {
			cfg.setTopology(ConfigurationFactory.configureLocalOnly(false));	
		}
		ConfigurationFactory.configure(cfg, cfgUris);
		return cfg;
	}
	

	@SuppressWarnings("unchecked")
	public static <T> T createServiceFromConfig(Configuration cfg, String serviceName) throws BradatoException {

		// A missing service fails the test through a JUnit assertion instead of a later
		// NullPointerException.
		Component receiver = cfg.getService(serviceName);
		Assert.assertNotNull(serviceName + " expected but not found in config", receiver);
		Class<?> clazz;
		try {
			clazz = Class.forName(receiver.getImplementingClassName());
		} catch (ClassNotFoundException e) {
			// A class name that cannot be loaded is reported as CLASS_NOT_FOUND with the original
			// exception attached.
			throw new BradatoException(PlatformError.CLASS_NOT_FOUND, e, "", new Object[] {});
		}

		// The bean is created and registered under the admin workflow using the component's
		// configuration reference. It is then fetched back from the application context by the
		// bean name that createAndRegister returned.
		BeanCreator beanCreator = new BeanCreator(cfg, clazz);
		Workflow adminWorkflow = cfg.getAdminWorkflow();
		ConfigurationReference configRef = adminWorkflow.get(receiver.getName());
		String beanName = beanCreator.createAndRegister(adminWorkflow, receiver, configRef, true);
		// Unchecked cast: if T does not match the bean's class, the ClassCastException surfaces at
		// the caller's assignment.
		T service = (T) cfg.getApplicationContext().getBean(beanName);
		return service;
	}

	public static DocumentList createDocumentList(int id, String ... workflows) {
		return ModelTestUtils.createDocumentList(id, workflows);
	}
	
	/**
	 * The class needs an accessible no-argument constructor; reflection failures are rethrown as
	 * unchecked RuntimeExceptions.
	 */
	public static <T extends PlatformMessage> T createMessage(int id, Class<T> clazz) {
		try {
			T msg = clazz.newInstance();
			// A negative id leaves the message id unset. For example, 7 gives a MessageId built
			// from the single-element array {7}.
			if (id >= 0) {
				msg.setMessageId(new MessageId(new int[] { id }));
			}
			msg.setClientId(TEST_CLIENT_ID);
			return msg;
		} catch (InstantiationException ie) {
			throw new RuntimeException(ie);
		} catch (IllegalAccessException iae) {
			throw new RuntimeException(iae);
		}
	}

	/**
	 * This strips out the cluster/host portion of a Message History element so tests can be consistent as other hosts
	 * or clusters
	 */
	public static String stripHostPortSpecifics(String msgHistoryElem) {
		// For "hostA/ingest.indexer" this returns "ingest.indexer". With no slash, indexOf gives
		// -1 and substring(0) returns the whole string.
		return msgHistoryElem.substring(msgHistoryElem.indexOf("/") + 1);
	}
	
	/**
	 * Content pointer over a local test file resolved through getTestUri. The absolute path serves
	 * as both id and external URI, and the store name is fixed as "test".
	 */
	public static class FileContentPointer implements FileBasedContentPointer {
        private final File f;

        public FileContentPointer(String filepath) {
            f = new File(getTestUri(filepath));
        }

        @Override
        public String getExternalUri() {
            return f.getAbsolutePath();
        }

        @Override
        public String getId() {
            return f.getAbsolutePath();
        }

        /**
         * Taken from java.io.File, so a missing file reports 0 here and in getSize.
         */
        @Override
        public long getLastModified() {
            return f.lastModified();
        }

        @Override
        public String getStoreName() {
            return "test";
        }

        @Override
        public long getSize() {
            return f.length();
        }

        @Override
        public File getFile() {
            return f;
        }

        @Override
        public String toString() {
            return getClass().getName() + ":" + f.getAbsolutePath();
        }

        /**
         * Each call opens a new buffered stream that the caller must close. A missing file becomes
         * a FAILED_READ BradatoException naming the absolute path.
         */
        public InputStream getStream() throws BradatoException {
            try {
                return new BufferedInputStream(new FileInputStream(f));
            } catch (FileNotFoundException fnfe) {
                throw new BradatoException(PlatformError.FAILED_READ, fnfe, "file does not exist %s", new Object[] { f.getAbsolutePath() });
            }
        }
	}
	
	/**
	 * Extends the counting pass-through by also keeping a copy of every counted message, so tests
	 * can inspect documents afterwards. Capture, queries and reset are synchronized on the
	 * instance.
	 */
	@SingleInstance
	public static class CapturingPassThru extends CountedPassThru implements Iterable<IngestDocument> {

		public ArrayList<PlatformMessage> messages = new ArrayList<PlatformMessage>();

		@Override
		protected synchronized PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
			//Make a copy
			PlatformMessage cl = msg.clone();
			// Each history entry of the original is cloned and added to the copy, so the recorded
			// message does not share history objects with the message that continues downstream.
			for (MessageHistory h : msg.getMessageHistory()) {
				cl.addMessageHistory(h.clone());
			}
			// Recording happens before delegation, so the superclass still counts and returns the
			// original, uncopied message.
			messages.add(cl);
			return super.handleMessage(context, msg);
		}

		/**
		 * Counts distinct document ids across all captured lists. The HashSet is new per call; add
		 * returns false for a repeat. For example, lists {a,b} and {b,c} give 3.
		 */
		public int documentCount() {
		    log.info("meme go %s", getQualifiedComponentName());
			return documentCount(new DocumentMatcher() {

			    private HashSet<String> ids = new HashSet<String>();
				@Override
				public boolean matches(IngestDocument doc) {
					return ids.add(doc.getId());
				}

			});
		}

		/**
		 * Messages that are not DocumentLists are skipped. The matcher is called once per document
		 * in capture order, so stateful matchers such as the id set above work.
		 */
		public synchronized int documentCount(DocumentMatcher matcher) {
			int docCount = 0;
			for (PlatformMessage pm : messages) {
	             log.info("meme %s, msg %s", getQualifiedComponentName(), pm);
				if (pm instanceof DocumentList) {
					for (IngestDocument doc : (DocumentList) pm) {
						if (matcher.matches(doc)) {
							docCount++;
						}
					}
				}
			}
			return docCount;
		}
			

		/**
		 * Linear scan of every captured document; it returns on the first id equal to docId.
		 */
		public synchronized boolean containsDocId(String docId) {
			for (PlatformMessage pm : messages) {
				if (pm instanceof DocumentList) {
					for (IngestDocument doc : (DocumentList) pm) {
						if (doc.getId().equals(docId)) {
							return true;
						}
					}
				}
			}
			return false;
		}

		@Override
		public synchronized void reset() {
			messages.clear();
			super.reset();
		}

		@Override
		public Iterator<IngestDocument> iterator() {
			// Iterates a snapshot built at call time; documents captured later are not seen.
			return getAllCapturedDocuments().iterator();
		}
	
		/**
		 * Reuses documentCount with a matcher that accepts and collects every document; the
		 * resulting count is ignored.
		 */
		public synchronized DocumentList getAllCapturedDocuments() {
		    final DocumentList tmp = new DocumentList();
		    documentCount(new DocumentMatcher() {

                @Override
                public boolean matches(IngestDocument doc) {
                    tmp.add(doc);
                    return true;
                }
		        
		    });
		    return tmp;
		}
	}

	@SingleInstance
	public static class CountedPassThru extends PlatformComponent {
		private static final String PROCESSED_BY_NODE = "processedByNode";
		private static final String GET_COUNT = "CountedPassThru.getCount";

		/**
		 * Public so tests can read or wait on it directly; reset sets it back to zero.
		 */
		public WaitableLong count = new WaitableLong(0L);

		public void reset() {
			count.set(0L);
		}

		@Override
		protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
			// Set before the marker check, so even count queries are stamped with this node's
			// name.
			msg.setProperty(PROCESSED_BY_NODE, Platform.instance.getNodeName());
			// The reply is a new StringMessage holding the count in decimal. Queries are not
			// counted, so polling does not change the value being polled.
			if (msg instanceof StringMessage && ((StringMessage)msg).getString().equals(GET_COUNT)) {
				return new StringMessage(String.valueOf(count.get()));
			}
			if (log.isInfoEnabled()) {
			    log.info("received %s", msg.toMessageString());
			}
			count.incrementAndGet();
			return msg;
		}

		public long getMessageReceivedCount() {
			return count.get();
		}

		public static String getProcessedBy(PlatformMessage msg) {
			return (String)msg.getProperty(PROCESSED_BY_NODE);
		}

		/**
		 * Builds a node URI from the parts and polls it.
		 */
		public static void waitForRemoteCount(String wfName, String compName, String nodeName, long value) throws BradatoException {
			waitForRemoteCount(remoteUri(wfName, compName, nodeName), value);
		}

		public static void waitForRemoteCount(String uri, long value) throws BradatoException {
			// Starting at -value makes the loop poll at least once for any nonzero value; a value
			// of 0 returns at once without contacting the node. It polls every 200 ms until the
			// remote count equals value exactly, with no time limit, so a count that moves past
			// value keeps it polling.
			long rmtCount = -value;
			while (rmtCount != value) {
				rmtCount = getRemoteCount(uri);
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					// Interruption is turned into an INTERRUPTED_ERROR BradatoException carrying
					// the awaited value.
					throw new BradatoException(PlatformError.INTERRUPTED_ERROR, "Interrupted while waiting for count to be %d", value);
				}
			}
		}

		public static long getRemoteCount(String wfName, String compName, String nodeName) throws BradatoException {	
			return getRemoteCount(remoteUri(wfName, compName, nodeName));
		}

		private static String remoteUri(String wfName, String compName, String nodeName) {
			if (compName == null) {
				return String.format("node://%s@%s", wfName, nodeName);
			}
			return String.format("node://%s.%s@%s", wfName, compName, nodeName);
		}
		
		/**
		 * Sends the marker message synchronously and expects a StringMessage back. A non-numeric
		 * reply makes Long.valueOf throw NumberFormatException.
		 */
		public static long getRemoteCount(String uri) throws BradatoException {
			StringMessage sm = new StringMessage(GET_COUNT);
			StringMessage resp = (StringMessage) MessageUtils.send(sm, uri);
			return Long.valueOf(resp.getString());
		}
	}
	
	/**
	 * Per-document predicate used by CapturingPassThru's counting and collection methods.
	 */
	public static interface DocumentMatcher {

		public boolean matches(IngestDocument doc);
	}
	
	/**
	 * The template file found through getTestFilename is rendered with the Velocity context. The
	 * text is then loaded from memory, with the template name turned into a URI through
	 * URI.create, so the name must be valid URI syntax.
	 */
	public static Configuration getVelocityProcessedConfiguration(Map<String, ? extends Object> context, String configTemplate) throws BradatoException {
		String processed = VelocityUtils.render(getTestFilename(configTemplate), context);

		Reader configReader = new StringReader(processed);
		LinkedHashMap<Reader, URI> readers = new LinkedHashMap<Reader, URI>();
		readers.put(configReader, URI.create(configTemplate));
		Configuration cfg = new Configuration(getMethodName());
        // The map holds just the one rendered reader; each entry is configured into the same
        // Configuration with 1 as the last argument.
        for (Map.Entry<Reader, URI> entry : readers.entrySet()) {
            ConfigurationFactory.configure(cfg, entry.getKey(), entry.getValue(), 1);
        }
        return cfg;
	}
	
	
	/**
	 * Gets a Configuration with the ingestion feature added.
	 * @param additionalConfigFiles  Additional configuration files to load.
	 * @return  A configuration suitable for ingesting.
	 */
	public static final Configuration getBasicIngestConfig(String... additionalConfigFiles) throws BradatoException {
		// Loads the files with getConfiguration's defaults, then adds the Ingestion feature.
		Configuration cfg = getConfiguration(additionalConfigFiles);
		addBasicIngestConfiguration(cfg);
		return cfg;
	}
	
	
	public static final void addBasicIngestConfiguration(Configuration cfg) throws BradatoException {
		Ingestion ingestFeature = new Ingestion();
		cfg.addFeature(ingestFeature);
	}
	
	public static void addWebapp(Configuration cfg, String contextPath, String dirPath, boolean override) throws BradatoException {
		DeployWebapp webapp = new DeployWebapp();
		webapp.setContextPath(contextPath);
		webapp.setDirectory(dirPath);
		// setOverride is called only for true; otherwise DeployWebapp's own default is left
		// untouched.
		if (override) {
			webapp.setOverride(override);
		}

		cfg.addFeature(webapp);
	}

	/**
	 * Builds a configuration with a basic ingest and basic query workflow.  Provides a <code>default</code> schema,
	 * adds a <code>parser</code> component to the search workflow named <code>search</code> and attaches
	 * the subflows <code>searcher</code> and <code>queryPostProcess</code> to it.
	 */
	public static final Configuration getMinimalIngestAndSearchConfig(String ...additionalConfigFiles) throws BradatoException {
		// Builds on the ingest configuration, so the files pass through getConfiguration's
		// defaults first.
		Configuration cfg = getBasicIngestConfig(additionalConfigFiles);
		
		Query querySubsystem = new Query();
		cfg.addFeature(querySubsystem);
		
		//Add workflow attachments
		Workflow wf = cfg.addWorkflow("ingest");
		wf.add("indexer", StageType.SUBFLOW);
		
		cfg.addWorkflow("indexer", Workflow.WorkflowUse.INGEST);
		Workflow searchWf = cfg.addWorkflow("search", Workflow.WorkflowUse.QUERY);
		Workflow searcherWf = cfg.addWorkflow("searcher", Workflow.WorkflowUse.QUERY);
		Workflow queryPostWf = cfg.addWorkflow("queryPostProcess", Workflow.WorkflowUse.RESPONSE);
		
		// The parser is added to search before the two subflows, which are added in the order
		// searcher, then queryPostProcess.
		ConfigurationUtils.addQueryTransformer(cfg, searchWf, "parser", ParseQueryString.class);
		
		searchWf.add(searcherWf.getName(), StageType.SUBFLOW);
		searchWf.add(queryPostWf.getName(), StageType.SUBFLOW);
		
		//Default schema
		Schema def = new Schema("default");
		def.addField("text");
		SchemaField contentField = def.addField("content");
		// The content field includes the text field, so the default schema has both fields.
		contentField.addIncludeField("text");
		cfg.addSchema(def);
		return cfg;
	}
	
	public static File getModuleDirectory(String moduleName) {
		return getModuleDirectory(getEnvironmentTrunk(), moduleName);
	}
	
	/**
	 * A null trunk from getTrunkDirectory gives null instead of an exception. Otherwise
	 * trunk/modules/<name> is tried first, then trunk/emodules/<name>, and a RuntimeException is
	 * thrown if neither exists.
	 */
	public static File getModuleDirectory(File baseDir, String moduleName) {
		File trunk = getTrunkDirectory(baseDir);
		if (trunk == null) {
			return null;
		} else {
			File mDir = new File(new File(trunk, "modules"), moduleName).getAbsoluteFile();
			if (!mDir.exists()) {
				mDir = new File(new File(trunk, "emodules"), moduleName).getAbsoluteFile();
				if (!mDir.exists()) {
					throw new RuntimeException("Could not locate module or emodule directory for: " + moduleName);
				}
			}
			return mDir;
		}
	}
	
	public static File getCommonDirectory() {
		return getCommonDirectory(getEnvironmentTrunk());
	}
	
	/**
	 * Same trunk lookup; returns the absolute trunk/common directory, or throws if it does not
	 * exist.
	 */
	public static File getCommonDirectory(File baseDir) {
		File trunk = getTrunkDirectory(baseDir);
		if (trunk == null) {
			return null;
		} else {
			File cDir = new File(trunk, "common").getAbsoluteFile();
			if (!cDir.exists()) {
				throw new RuntimeException("Could not locate common directory: " + cDir);
			}
			return cDir;
		}
	}
	
	/**
	 * Fetches the URI as text, logging first when a logger is given. With a null lookFor it only
	 * returns the body. Otherwise an empty body fails first, then a body lacking the substring
	 * fails with the body in the message.
	 */
	public static String verifyUriContents(String uri, String lookFor, BradatoLogger log) throws MalformedURLException, BradatoException {
		if (log != null) {
			log.info("Executing " + uri);
		}
		String output = HTTPUtils.getAsText(uri);
		if (lookFor != null) {
			Assert.assertTrue("no response returned", (output.length() > 0));
			Assert.assertTrue(String.format("'%s' not found in response:\n%s", lookFor, output), output.indexOf(lookFor) >= 0);
		}
		
		return output;
	}
	
	
	/**
	 * Inverse check: with a non-null string, the body must be non-empty and must not contain it
	 * anywhere; a null string skips both assertions.
	 */
	public static String verifyUriDoesNotContain(String uri, String stringThatShouldNotBeThere, BradatoLogger log) throws MalformedURLException, BradatoException {
		if (log != null) {
			log.info("Executing " + uri);
		}
		String output = HTTPUtils.getAsText(uri);
		if (stringThatShouldNotBeThere != null) {
			Assert.assertTrue("no response returned", (output.length() > 0));
			Assert.assertTrue(String.format("'%s' found in response, but we expected that it should not be there:\n%s", stringThatShouldNotBeThere, output), output.indexOf(stringThatShouldNotBeThere) == -1);
		}
		
		return output;
	}
	
	/**
	 * Uses Matcher.find, so the pattern may match anywhere in the body and need not match the
	 * whole text.
	 */
	public static String verifyUriContents(String uri, Pattern lookFor, BradatoLogger log) throws BradatoException {
		if (log != null) {
			log.info("Executing " + uri);
		}
		String output = HTTPUtils.getAsText(uri);
		if (lookFor != null) {
			Assert.assertTrue("no response returned", (output.length() > 0));
			Matcher matcher = lookFor.matcher(output);
			Assert.assertTrue(String.format("'%s' not found in response", lookFor), matcher.find());
		}
		
		return output;
	}
	
	/**
	 * Print documents from the passed in {@link QueryRequest} to the {@link PrintStream} in text format for pasting on a Wiki
	 */
	public static void dumpDocumentsForWiki(SearchClient sc, QueryRequest query, PrintStream out) throws BradatoException {
		// Wiki form: "|" between fields, "&" between values of one field, doubled header
		// delimiters, and no row limit.
		dumpDocuments(sc, query, "|", "&", true, Integer.MAX_VALUE, out);
	}
	
	/**
	 * Print documents from the passed in {@link QueryRequest} to the {@link PrintStream} in text format for import into excel.
	 */
	public static void dumpDocumentsForExcel(SearchClient sc, QueryRequest query, PrintStream out) throws BradatoException {
		// Same delimiters as the wiki form but without leading or doubled delimiters.
		dumpDocuments(sc, query, "|", "&", false, Integer.MAX_VALUE, out);
	}
	
	/**
	 * Print documents matching a query, outputting them in excel format.
	 */
	public static void dumpDocuments(String query, String fieldDelimiter, String valueDelimiter, PrintStream out) throws BradatoException {
		// Uses the SearchClient from ServiceFactory with a plain query string, the non-wiki
		// format, and no row limit.
		SearchClient sc = ServiceFactory.getService(SearchClient.class);
		dumpDocuments(sc, new QueryRequest(query), fieldDelimiter, valueDelimiter, false, Integer.MAX_VALUE, out);
	}

	/**
	 * Print documents from the passed in {@link QueryRequest} to the {@link PrintStream} in excel style format 
	 * 
	 * @param wikiStyleDelimiters If true, then add a Wiki style delimiter to the beginning and end of lines. i.e: |val1|val2|val3| <-- Note extra pipes at beginning and end
	 * @param maxNumToDump        Maximum number of documents to dump. 
	 */
	public static void dumpDocuments(SearchClient sc, QueryRequest query, String fieldDelimiter, String valueDelimiter, boolean wikiStyleDelimiters, int maxNumToDump, PrintStream out) throws BradatoException {

		// Columns are the query's own field list in its order when given. Otherwise they come from
		// a ".fields" facet with unlimited buckets plus field names seen in the first 100 hits,
		// deduplicated, with ".id" removed and sorted. Rows are then read 100 at a time.
		final boolean fieldsSpecified = (query.getFields() != null);
		List<String> fields = new ArrayList<String>();
		// The facet is added to a clone so the caller's query stays unchanged and the facet stays
		// out of the later paging queries.
		QueryRequest qr = query.clone();
		if (fieldsSpecified) {
			for (FieldExpression fe : query.getFields()) {
				fields.add(fe.getFieldName());
			}
		} else {
			// Determine the fields in the index
			qr.addFacetField(".fields");
			qr.getFacets().get(0).setMaxBuckets(Integer.MAX_VALUE);
			QueryResponse resp = sc.search(qr);

			FacetResponse facet = resp.getFacet(".fields");
			if (facet != null) {
				for (FacetBucket bucket : facet) {
					String field = bucket.getDisplayValue();
					fields.add(field);
				}
			}
			fields.addAll(getPossibleOtherFields(sc, query.clone()));
			
			Set<String> uniq = new HashSet<String>(fields);
			uniq.remove(".id");
			
			fields.clear();
			fields.addAll(uniq);
			// Make a sorted list
			Collections.sort(fields);
		}

		// Print the headers line
		if (wikiStyleDelimiters) {
			// Header cells use a doubled delimiter in wiki mode. For example, with "|" and fields
			// a and b the header is "||.id||a||b||", while the non-wiki header is ".id|a|b|".
			out.print(fieldDelimiter + (wikiStyleDelimiters ? fieldDelimiter : ""));
		}
		out.print(".id");
		out.print(fieldDelimiter + (wikiStyleDelimiters ? fieldDelimiter : ""));
		out.print(ModelStringUtils.join(fields, fieldDelimiter + (wikiStyleDelimiters ? fieldDelimiter : "")));
		out.println(fieldDelimiter + (wikiStyleDelimiters ? fieldDelimiter : ""));

		// Dump the document content
		int offset = 0;
		int rows = 100;
		int numRowsDumped = 0;
		// A fresh clone for paging, without the field-discovery facet.
		qr = query.clone();
		while (true) {
			qr.setOffset(offset);
			qr.setRows(rows);
			QueryResponse resp = sc.search(qr);
			SearchDocumentList docs = resp.getDocuments();
			if (docs == null) {
				return;
			}

			for (SearchDocument doc : docs) {

				// This break leaves only the current page. The outer loop still requests pages
				// until a short one arrives, but prints nothing more.
				if (numRowsDumped >= maxNumToDump) {
					break;
				}

				if (wikiStyleDelimiters) {
					out.print(fieldDelimiter);
				}
				out.print(doc.getId());
				out.print(fieldDelimiter);
				for (String fname : fields) {
					SearchField field = doc.getField(fname);
					if (field != null) {
						List<String> strValues = new ArrayList<String>();
						for (Object val : field) {
							SearchFieldValue v = (SearchFieldValue) val;
							strValues.add(v.stringValue());
						}
						out.print(ModelStringUtils.join(strValues, valueDelimiter));
					} else {
						// A missing field prints "-" in wiki mode and an empty cell otherwise. For
						// example, the row is "|doc1|x|-|" in wiki mode and "doc1|x||" without it.
						if (wikiStyleDelimiters) {
							out.print("-");
						}
					}
					out.print(fieldDelimiter);
				}
				out.println();
				numRowsDumped++;
			}

			// A page shorter than 100 ends the dump. An exact multiple of 100 costs one more
			// request, which returns fewer rows.
			if (docs.size() < rows) {
				break;
			}
			offset += rows;
		}
	}

	/**
	 * Samples field names from the first 100 hits of the given query, adding fields the ".fields"
	 * facet did not report.
	 */
	private static Collection<? extends String> getPossibleOtherFields(SearchClient sc, QueryRequest qr) throws BradatoException {

		int offset = 0;
		int rows = 100;
		qr.setOffset(offset);
		qr.setRows(rows);
		QueryResponse resp = sc.search(qr);
		SearchDocumentList docs = resp.getDocuments();
		Set<String> fields = new HashSet<String>();
		if (docs != null) {
			for (SearchDocument doc : docs) {
				for (SearchField field : doc) {
					fields.add(field.getName());
				}
			}
		}
		return fields;
	}
	

	/**
	 * Waits until no document states are reported, using the {@link DiagnosticsApi} taken from the {@link Bradato} instance state
	 * instead of the service factory.
	 */
	public static void waitForLocalDocumentsToBeFinished() {
		// The API is looked up in the application context of the running instance. If none is
		// found the method returns at once; otherwise it polls every 200 ms with no time limit
		// until no document states remain.
		DiagnosticsApi diagnosticsApi = getExposedApi(Bradato.getInstance(), DiagnosticsApi.class);
		if (diagnosticsApi == null) {
			return;
		}
		while (diagnosticsApi.getDocumentStates().size() > 0) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new RuntimeException("Interrupted while waiting for documents to be finished", e);
			}
		}	}


	/**
	* Get the object that was exported to the ServiceFactory out of the {@link Bradato} request.
	* 
	* @param bradato   {@link Bradato} request
	* @param apiClass  Class of the requested exposed API.  This must match exactly the exposed class used.
    *                  I.e: you must ask for the same interface that you exposed.
	* @return Object providing the specified API
	*/
	@Deprecated
  	public static <T> T getExposedApi(Bradato bradato, Class<T> apiClass) {
  		// Looked up by type through getBean(Class), so the class must match a registered bean's
  		// type.
  		return (T)bradato.getConfiguration().getApplicationContext().getBean(apiClass);
  	}
  	

	/**
	 * Get the specified stage component out of the workflow identified by <code>workflowName</code>.
	 * 
	 * @param workflowName   Name of the workflow that contains the requested stage component
	 * @param componentName  Name of the component inside the workflow
	 * @return Instance of the class representing this stage component
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Stage> T getComponentInWorkflow(String workflowName, String componentName, Class<T> clazz) throws BradatoException {
		// Stages wrapped in a StageWrapper are unwrapped to the inner Stage; any other component
		// is cast directly, and a mismatch fails at the caller.
		PlatformComponent comp = Bradato.getInstance().getPlatformComponent(workflowName, componentName);
		if (comp instanceof StageWrapper) {
			return (T)((StageWrapper)comp).getStage();
		} else {
			return (T)comp;
		}
	}
	
	
	/**
	 * Run the provided connector.  This method waits for the completion of the connector
	 * before returning.
	 * 
	 * @param cdef ConnectorDefinition for the connector you wish to run
	 */
	public static void runConnector(ConnectorDefinition cdef) {
		try {
			ConnectorApi api = (ConnectorApi)ServiceFactory.getService(ConnectorApi.class);
			// The nodeset is set to "*" before the definition is stored, so the stored copy
			// carries it. Starting the connector returns an id that waitForCompletion then blocks
			// on, with -1 passed as its second argument.
			cdef.setNodeset("*");
			((ConnectorDefinitionStore)ServiceFactory.getService(ConnectorDefinitionStore.class)).add(cdef);
			UUID clientId = api.start(cdef.getName());
			api.waitForCompletion(clientId, -1);
		} catch (BradatoException ex) {
			// Checked platform failures are rethrown unchecked so test methods need no throws
			// clause.
			throw new RuntimeException(ex);
		}
	}
	
}

/*
 * Builds a running index for tests from a system configuration and an index model. It publishes
 * security info, tokenizer models and the schema to ZooKeeper, configures an IndexFeature, then
 * starts writer and searcher engines, one content dispatcher, one query dispatcher, and the query
 * and ingest workflows. Documents go through send, which applies the ingest transformers and then
 * hands the message to the content dispatcher. Queries collect feedback from the query workflow
 * and then go to the query dispatcher. Engines run in-process unless a launcher is enabled, in
 * which case accessors needing direct engine handles or engine status refuse to work.
 */
package com.bradato.platform.engine;

import com.bradato.AssertUtils;
import com.bradato.admin.api.IndexApi;
import com.bradato.admin.api.IndexEngineStatus;
import com.bradato.admin.api.IndexFileStatus;
import com.bradato.admin.api.IndexPartitionStatus;
import com.bradato.admin.api.IndexSnapshotStatus;
import com.bradato.admin.api.IndexStatus;
import com.bradato.admin.api.model.config.ModelSecurityInfo;
import com.bradato.app.config.feature.CheckSchemas;
import com.bradato.app.config.feature.serversdk.DefaultProcessingFeedbackDocumentTagger;
import com.bradato.app.config.zookeeper.ZooKeeperRepository;
import com.bradato.app.config.zookeeper.ZooKeeperSchemaRepository;
import com.bradato.app.config.zookeeper.ZookeeperSecurityInfo;
import com.bradato.app.export.ExportUtils;
import com.bradato.app.export.IndexStateDiagnosticsProvider;
import com.bradato.client.streaming.StreamRequestInfo;
import com.bradato.configuration.features.core.Index;
import com.bradato.configuration.features.core.MultiLanguageTokenizerModel;
import com.bradato.configuration.features.core.ScoringModelConfig;
import com.bradato.configuration.features.core.TokenizerModel;
import com.bradato.lucene.search.stream.MockQueryResponseStream;
import com.bradato.platform.engine.admin.IndexAdminService;
import com.bradato.platform.engine.admin.IndexFeatureApi;
import com.bradato.platform.engine.config.ContentDispatcherControl;
import com.bradato.platform.engine.config.IndexFeature;
import com.bradato.platform.engine.config.QueryDispatcherControl;
import com.bradato.platform.engine.process.IndexProcessStarter;
import com.bradato.platform.tokenizer.TokenizerRepository;
import com.bradato.platform.transformer.query.ParseQueryString;
import com.bradato.platform.transformer.query.Tokenize;
import com.bradato.platform.util.DefaultSchemaUtil;
import com.bradato.platform.util.PlatformContext;
import com.bradato.platform.util.SchemaRepository;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.EventStoreApi;
import com.bradato.sdk.esb.GroupedMessage;
import com.bradato.sdk.esb.GroupedMessageId;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.ProcessingResult;
import com.bradato.sdk.event.EventQuery;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.sdk.ingest.Commit;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.Optimize;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.QueryFeedback;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.server.component.Stage;
import com.bradato.sdk.server.component.configuration.QualifiedComponentNameAware;
import com.bradato.sdk.server.component.configuration.SchemaUtilAware;
import com.bradato.sdk.server.component.ingest.DocumentModifyingTransformer;
import com.bradato.sdk.server.component.ingest.ProcessingFeedbackDocumentTagger;
import com.bradato.sdk.server.component.lifecycle.Startable;
import com.bradato.sdk.server.component.lifecycle.Stoppable;
import com.bradato.sdk.server.component.query.QueryTransformer;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;
import com.bradato.zookeeper.ZooKeeperTokenizerRepository;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipOutputStream;

import org.junit.Assert;
import org.springframework.beans.factory.DisposableBean;

/**
 * Utility class for creating a new IndexFeature for testing.  This class provides
 * methods to configure the workflows and start/stop several distributed components
 * (dispatchers, engines) for testing.
 * <p>
 * Additional workflow components can be added via:
 * <ul>
 * <li>{@link #addDocumentTransformer(DocumentModifyingTransformer)}</li>
 * </ul>
 */
public class IndexFeatureStarter implements Closeable {

	protected final BradatoLogger log = BradatoLogger.getLogger(this.getClass());

	private static final boolean DEFAULT_AUTOWIRE = true;
	private static final boolean DEFAULT_SHARE_ENGINE_SERVER = true;

	/**
	 * Stays null until initializeIndexFeature runs; nearly every public method dereferences it, so
	 * initialization must come first.
	 */
	private IndexFeature feature;
	/**
	 * One client is shared by every engine, both dispatchers and the admin API; it is initialized
	 * in initializeIndexFeature and destroyed by close.
	 */
	private final EngineClient client = new EngineClient();
	private final TestIndexApi api = new TestIndexApi();
	private ProcessingFeedbackDocumentTagger feedbackTagger = new DefaultProcessingFeedbackDocumentTagger();
	/**
	 * In-process engines keyed by component name; lookups build that key as feature name, a dot,
	 * then the writer or searcher name. It stays empty when a launcher starts the engines.
	 */
	private final Map<String, BradatoEngine> engines = new HashMap<>();
	private boolean shareEngineServer = DEFAULT_SHARE_ENGINE_SERVER;
	/**
	 * Used for every engine while shareEngineServer is true; initializeIndexFeature gives it the
	 * published security info.
	 */
	private final EngineServer server = new EngineServer();
	/**
	 * Per-engine servers keyed by component name, created only when sharing is off; an engine that
	 * is restarted reuses its server until stopEngineServer clears the map.
	 */
	private final Map<String, EngineServer> engineServers = new HashMap<>();
	private boolean autowire = DEFAULT_AUTOWIRE;
	private TokenizerRepository tokenizers;
	private SchemaRepository schemas;
	/**
	 * Null whenever the dispatcher is not running; send, search and stream dereference these, so
	 * the dispatchers must be started first.
	 */
	private ContentDispatcher cd = null;
	private QueryDispatcher qd = null;
	/**
	 * Handed to each engine as it starts, so listeners set after an engine starts do not reach it.
	 */
	private EngineEventListener[] eventListeners = null;
	/**
	 * When non-null, engines run as separate processes; enable it before initializeIndexFeature so
	 * the index name and model get registered.
	 */
	private IndexProcessStarter launcher;

	/**
	 * Rebuilt by startQueryWorkflow as ParseQueryString followed by Tokenize and emptied by
	 * stopQueryWorkflow.
	 */
	private List<QueryTransformer> queryWorkflow = new ArrayList<>();

	/**
	 * Caller-supplied transformers, applied by send in the order they were added; stopping the
	 * workflow keeps them in the list.
	 */
	private List<DocumentModifyingTransformer> ingestWorkflow = new ArrayList<>();

	/**
	 * Enables or disables sharing a single engine server among all test engines.
	 * In the default mode, all engines are assigned to the same engine server instance.
	 * When disabled, each engine started afterwards gets its own engine server.
	 * @param enabled whether engines share one engine server
	 */
	public void setShareEngineServer(boolean enabled) {
		this.shareEngineServer = enabled;
	}

	public void setEventListeners(EngineEventListener... value) {
		this.eventListeners = value;
	}

	/**
	 * Appends a document modifying transformer to the ingest workflow.
	 */
	public void addDocumentTransformer(DocumentModifyingTransformer t) {
		// Null is ignored. send applies every listed transformer even if startIngestWorkflow has
		// not run since it was added.
		if (t != null) {
			ingestWorkflow.add(t);
		}
	}

	/**
	 * Limits the diagnostic export to this starter: the chosen mode, the test admin API, and a
	 * feature list holding this feature, or empty before initialization.
	 */
	private class DiagnosticProvider extends IndexStateDiagnosticsProvider {
		private final Platform.Mode mode;

		public DiagnosticProvider(Platform.Mode mode) {
			this.mode = mode;
		}

		@Override
		public Platform.Mode getMode() {
			return mode;
		}

		@Override
		public IndexApi getIndexApi() {
			return IndexFeatureStarter.this.getIndexApi();
		}

		@Override
		protected List<IndexFeature> getIndexFeatures() {
			List<IndexFeature> result = new ArrayList<>();
			if (feature != null) {
				result.add(feature);
			}
			return result;
		}
	}

	/**
	 * Exports diagnostic information in a zip file as a byte array.
	 * @param mode the diagnostic mode.
	 * @return bytes representing the zip file.
	 */
	public byte[] getDiagnosticExport(Platform.Mode mode) throws Exception {
		// The zip stream is closed in the finally block before the bytes are read, because closing
		// writes the archive's trailing directory; reading earlier would return an incomplete zip.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(buffer);
		try {
			new DiagnosticProvider(mode).export(out);
		} finally {
			out.close();
		}
		return buffer.toByteArray();
	}

	public boolean isAutowire() {
		return autowire;
	}

	/**
	 * Calling this twice keeps the first launcher. Call it before start so initializeIndexFeature
	 * registers the index for the launched processes.
	 */
	public IndexFeatureStarter enableLauncher() {
		if (launcher == null) {
			launcher = new IndexProcessStarter();
		}
		return this;
	}

	/**
	 * Requires enableLauncher first, since launcher is otherwise null.
	 */
	public IndexFeatureStarter addLauncherProperty(String name, String value) {
		launcher.addProperty(name, value);
		return this;
	}

	/**
	 * Guard for methods that need in-process engine objects or read engine status, which only
	 * exist without a launcher.
	 */
	protected void ensureNoLauncher() {
		if (launcher != null) {
			throw new UnsupportedOperationException("not supported when using launcher to start engines");
		}
	}

	public void setAutowire(boolean value) {
		this.autowire = value;
	}

	/**
	 * Restores the autowire default and drops the launcher reference without closing it;
	 * shareEngineServer, listeners and workflows are left as they are.
	 */
	public void reset() {
		autowire = DEFAULT_AUTOWIRE;
		launcher = null;
	}

	/**
	 * Hands the full current engine set to whichever dispatchers exist. It runs after every engine
	 * start and at the end of start, so on a first start the per-engine calls see null dispatchers
	 * and only the final call wires them. With autowire off, dispatchers keep whatever engines
	 * they already had.
	 */
	private void autowireEngines() {
		if (autowire) {
			BradatoEngine[] e = engines.values().toArray(BradatoEngine.EMPTY_ARRAY);
			if (cd != null) {
				cd.setEngines(e);
			}
			if (qd != null) {
				qd.setEngines(e);
			}
		}
	}

	public void addScoringModel(ScoringModelConfig model) throws BradatoException {
		// Stores the model in the ZooKeeper scoring model repository under the model's own name.
		ZooKeeperRepository.getScoringModelRepository().put(model.getName(), model);
	}

	/**
	 * Container for system-level configuration:
	 * <ul>
	 * <li>Security information</li>
	 * <li>Schema / Field Definitions</li>
	 * <li>Analysis (Tokenizer) Models</li>
	 * </ul>
	 */
	public static class SystemConfig {
		/**
		 * All four values are consumed by initializeIndexFeature, which reads the schema's name,
		 * so a schema must be set before starting.
		 */
		private ModelSecurityInfo securityInfo = null;
		private Schema schema = null;
		private List<TokenizerModel> tokenizers = new ArrayList<>();
		private List<MultiLanguageTokenizerModel> multiLangTokenizers = new ArrayList<>();

		public ModelSecurityInfo getSecurityInfo() {
			return securityInfo;
		}

		public void setSecurityInfo(ModelSecurityInfo value) {
			this.securityInfo = value;
		}

		public Schema getSchema() {
			return schema;
		}

		/**
		 * Sets the schema, adding the default search field as a text field if it is missing,
		 * and asserts that the schema is serializable.
		 */
		public void setSchema(Schema value) throws BradatoException {
			// If the default search field is, say, "body" and the schema has no "body" field, a
			// TEXT field named "body" is added before the schema is stored.
			if (value.getField(value.getDefaultSearchField()) == null) {
				value.addField(new SchemaField(value.getDefaultSearchField(), SchemaField.Type.TEXT));
			}
			// The schema is round-tripped through Java serialization and must equal itself
			// afterwards; the same instance is then kept.
			this.schema = AssertUtils.assertSerializable(value);
		}

		public void addTokenizer(TokenizerModel value) {
			tokenizers.add(value);
		}

		public void addTokenizer(MultiLanguageTokenizerModel value) {
			multiLangTokenizers.add(value);
		}
	}

	/**
	 * Starts an index feature for testing.  The name of the feature is used
	 * to namespace index engine instances.
	 * <ul>
	 * <li>Starts engines, either directly or by launching them using IndexProcessStarter</li>
	 * <li>Enables ContentDispatcher and QueryDispatcher</li>
	 * <li>Starts the query and ingest workflows</li>
	 * <li>Autowires queries / documents to all engines started by this class</li>
	 * </ul>
	 */
	public void start(SystemConfig system, Index model) throws BradatoException {

		// Initialization comes first because engines, dispatchers and workflow components all need
		// the feature and schema repository. Engines start before the dispatchers, and autowiring
		// comes last so both dispatchers exist when they receive the engines.
		initializeIndexFeature(system, model);

		startEngines();
		startContentDispatcher();
		startQueryDispatcher();

		startQueryWorkflow();
		startIngestWorkflow();

		autowireEngines();
	}

	/**
	 * Initialize the index feature without starting any of the engines.
	 */
	public void initializeIndexFeature(SystemConfig system, Index model) throws BradatoException {

		// Publishing first matters because startEngine reads the security info back from ZooKeeper
		// for per-engine servers.
		ZookeeperSecurityInfo.publish(system.getSecurityInfo());

		server.setSecurityInfo(system.getSecurityInfo());
		// The client is made ready here, before any engine or dispatcher is handed it.
		client.afterPropertiesSet();

		// Each tokenizer model is stored under its own name; multi-language models go to a
		// separate repository below.
		ZooKeeperRepository<TokenizerModel> tokRepo = new ZooKeeperRepository<>(TokenizerModel.class);
		for (TokenizerModel tokenizer : system.tokenizers) {
			tokRepo.put(tokenizer.getName(), tokenizer);
		}

		ZooKeeperRepository<MultiLanguageTokenizerModel> multiRepo = new ZooKeeperRepository<>(MultiLanguageTokenizerModel.class);
		for (MultiLanguageTokenizerModel tokenizer : system.multiLangTokenizers) {
			multiRepo.put(tokenizer.getName(), tokenizer);
		}

		tokenizers = new ZooKeeperTokenizerRepository();
		Schema schema = system.getSchema();
		// The schema is written through one repository instance and read back through a fresh one,
		// and the two must be equal, which checks that it survives ZooKeeper storage.
		new ZooKeeperSchemaRepository().addSchema(schema);
		schemas = new ZooKeeperSchemaRepository();
		Assert.assertEquals("Schema Zookeeper Storage", schema, schemas.getSchema(schema.getName()));

		// do some validation on the schema just to ensure our base is good
		CheckSchemas.validateSchema(schema, null);

		// Any previously configured feature is replaced, so engine names and partition layout come
		// from this model from now on.
		feature = new IndexFeature();
		feature.configure(schemas, model);

		// Launched processes get the index name, and the model is stored in the ZooKeeper index
		// repository under the feature's name.
		if (launcher != null) {
			launcher.setIndexName(feature.getName());
			ZooKeeperRepository.getIndexRepository().put(feature.getName(), model);
		}
	}

	/**
	 * Nested finally blocks make every teardown step run even if an earlier one throws: engines,
	 * dispatchers, workflows, admin API, client, then engine servers. Clearing the launcher means
	 * a later start runs in-process unless it is enabled again.
	 */
	public void close() {
		try {
			try {
				try {
					try {
						try {
							stopEngines();
						} finally {
							stopDispatchers();
						}
					} finally {
						stopWorkflows();
					}
				} finally {
					destroy(api);
				}
			} finally {
				destroy(client);
			}
		} finally {
			try {
				stopEngineServer();
			} finally {
				launcher = null;
			}
		}
	}

	/**
	 * Per-engine servers are destroyed and forgotten first; the shared server is destroyed in the
	 * finally block so it goes down in any case.
	 */
	public void stopEngineServer() {
		try {
			for (EngineServer s : engineServers.values()) {
				destroy(s);
			}
			engineServers.clear();
		} finally {
			destroy(server);
		}
	}

	public void stopWorkflows() {
		try {
			stopQueryWorkflow();
		} finally {
			stopIngestWorkflow();
		}
	}

	public void stopDispatchers() {
		try {
			stopQueryDispatcher();
		} finally {
			stopContentDispatcher();
		}
	}

	public void stopQueryWorkflow() {
		// Each transformer is removed after stopping, so the next startQueryWorkflow begins from
		// an empty list rather than adding a second ParseQueryString and Tokenize.
		for (Iterator<QueryTransformer> iter = queryWorkflow.iterator(); iter.hasNext();) {
			stopComponent(iter.next());
			iter.remove();
		}
	}

	public void stopIngestWorkflow() {
		// Transformers stay in the list so startIngestWorkflow can start the same instances again.
		for (Stage stage : ingestWorkflow) {
			stopComponent(stage);
		}
	}

	/**
	 * Injects a schema util over the current schema repository, so initializeIndexFeature must
	 * have run. It then sets the class name as the qualified component name and starts the stage.
	 * A stage implementing none of these interfaces is left untouched.
	 */
	private void startComponent(Stage stage) throws BradatoException {
		if (stage instanceof SchemaUtilAware) {
			DefaultSchemaUtil schemaUtil = new DefaultSchemaUtil();
			schemaUtil.setSchemaRepository(schemas);
			((SchemaUtilAware) stage).updateSchemaUtil(schemaUtil);
		}
		if (stage instanceof QualifiedComponentNameAware) {
			((QualifiedComponentNameAware) stage).setQualifiedComponentName(stage.getClass().getName());
		}
		if (stage instanceof Startable) {
			((Startable) stage).startComponent();
		}
	}

	/**
	 * Stop failures are swallowed, so one failing component does not keep the others from
	 * stopping.
	 */
	private void stopComponent(Stage stage) {
		if (stage instanceof Stoppable) {
			try {
				((Stoppable) stage).stopComponent();
			} catch (Exception e) {
				// ignored
			}
		}
	}

	public void startIngestWorkflow() throws BradatoException {
		// Stopping first means a repeated call restarts the transformers instead of starting them
		// twice.
		stopIngestWorkflow();

		for (Stage comp : ingestWorkflow) {
			startComponent(comp);
		}
	}

	public void startQueryWorkflow() throws BradatoException {
		stopQueryWorkflow();
		// Parsing is added before tokenizing, and transformers run in list order.
		queryWorkflow.add(new ParseQueryString());
		queryWorkflow.add(new Tokenize());
		for (QueryTransformer comp : queryWorkflow) {
			startComponent(comp);
		}
	}

	public void startContentDispatcher() throws BradatoException {
		stopContentDispatcher();
		// Only the first configured dispatcher is created, because the loop returns after it; an
		// empty list falls through to the IllegalStateException.
		for (ContentDispatcherControl cdc : feature.getContentDispatchers()) {
			cd = cdc.createDispatcher(feature.getPartitionSet());
			log.info("Starting Content Dispatcher %s", cd.getComponentName());
			// The client is attached before startComponent so the dispatcher starts with it.
			cd.setClient(client);
			cd.startComponent();
			return;
		}
		throw new IllegalStateException("No Content Dispatchers Configured");
	}

	public void startQueryDispatcher() throws BradatoException {
		stopQueryDispatcher();
		// As with the content dispatcher, only the first entry is used; this one is also given the
		// schema repository.
		for (QueryDispatcherControl qdc : feature.getQueryDispatchers()) {
			qd = qdc.createDispatcher(schemas, feature.getPartitionSet());
			log.info("Starting Query Dispatcher %s", qd.getComponentName());
			qd.setClient(client);
			qd.startComponent();
			return;
		}
		throw new IllegalStateException("No Query Dispatchers Configured");
	}

	public void stopQueryDispatcher() {
		// The field is cleared only after a successful stop; if stopComponent throws, the
		// exception is swallowed and qd keeps the dispatcher.
		if (qd != null) {
			try {
				qd.stopComponent();
				qd = null;
			} catch (Exception e) {
				// ignored
			}
		}
	}

	public void stopContentDispatcher() {
		if (cd != null) {
			try {
				cd.stopComponent();
				cd = null;
			} catch (Exception e) {
				// ignored
			}
		}
	}

	/**
	 * With a launcher, its processes start first and each engine is then started through it.
	 * Example with 2 partitions and 3 search rows: writer 0, searchers (0,0), (1,0), (2,0), then
	 * writer 1 and searchers (0,1), (1,1), (2,1), giving 8 engines.
	 */
	public void startEngines() throws BradatoException {
		if (launcher != null) {
			launcher.start();
		}
		for (int partId = 0; partId < feature.getEngines().getNumPartitions(); ++partId) {
			startIndexWriter(partId);
			for (int rowId = 0; rowId < feature.getEngines().getSearchRows(); ++rowId) {
				startIndexSearcher(rowId, partId);
			}
		}
	}

	public void stopEngines() {
		// With a launcher, closing it ends its engines. Otherwise each in-process engine is
		// stopped and removed from the map even if its stop throws.
		if (launcher != null) {
			launcher.close();
		} else {
			for (Iterator<BradatoEngine> iter = engines.values().iterator(); iter.hasNext();) {
				try {
					stopEngine(iter.next());
				} catch (Exception e) {
					// ignored
				}
				iter.remove();
			}
		}
	}

	/**
	 * Exceptions from destroy are swallowed so teardown can go on.
	 */
	private void destroy(DisposableBean bean) {
		try {
			bean.destroy();
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Allows serialization tests without the need for java.io.ByteArrayInputStream.
	 */
	private static class ObjectOutputBuffer extends ByteArrayOutputStream {

		/**
		 * Index of the next byte to read from the inherited buf; it is bounded by count, the
		 * number of bytes written.
		 */
		private int readPos = 0;

		public ObjectOutputBuffer() {
		}

		@Override
		public void reset() {
			// Rewinds the reader together with the writer, so an emptied buffer cannot be read
			// past its new end.
			readPos = 0;
			super.reset();
		}

		/**
		 * Masking with 0xff maps bytes to 0..255, so a stored byte -1 reads as 255 and -1 is
		 * returned only at the end of the written data.
		 */
		public int read() {
			if (readPos < count) {
				byte b = buf[readPos];
				++readPos;
				return (b & 0xff);
			} else {
				return -1;
			}
		}

		/**
		 * The returned stream reads through this buffer's own position, so two streams from the
		 * same buffer consume the same bytes.
		 */
		public InputStream inputStream() {
			return new ObjectInputBuffer(this);
		}
	}

	/**
	 * Allows serialization tests without the need for java.io.ByteArrayInputStream.
	 */
	private static class ObjectInputBuffer extends InputStream {
		private final ObjectOutputBuffer buf;

		public ObjectInputBuffer(ObjectOutputBuffer buf) {
			this.buf = buf;
		}

		/**
		 * Reads only one byte at a time; bulk reads fall back to InputStream's loop over this
		 * method.
		 */
		public int read() {
			return buf.read();
		}
	}

	/**
	 * Asserts that an object can be serialized and deserialized to an equal object.
	 * @return the input object
	 */
	public static <T extends Serializable> T assertSerializable(T input) {

		// first, assert serialization works properly
		try {
			// The object is written to an in-memory buffer, read back, and compared with equals,
			// so the type needs a value-based equals. Checked I/O and class errors become
			// RuntimeException, and the input is returned unchanged for chaining.
			ObjectOutputBuffer buf = new ObjectOutputBuffer();
			new ObjectOutputStream(buf).writeUnshared(input);

			Object output = new ObjectInputStream(buf.inputStream()).readUnshared();
			Assert.assertEquals(input, output);

			return input;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public BradatoEngine getIndexWriter(int partId) {
		return getEngine(feature.getName() + "." + getWriterName(partId));
	}

	public BradatoEngine getIndexSearcher(int rowId, int partId) {
		return getEngine(feature.getName() + "." + getSearcherName(rowId, partId));
	}

	/**
	 * Fails the test with the list of available engine names when the key is absent, and refuses
	 * to work under a launcher.
	 */
	private BradatoEngine getEngine(String name) {
		ensureNoLauncher();
		BradatoEngine engine = engines.get(name);
		Assert.assertNotNull("Engine [" + name + "] not found: available engines: " + engines.keySet(), engine);
		return engine;
	}

	public void startIndexWriter(int partId) throws BradatoException {
		if (launcher != null) {
			launcher.startWriter(getWriterName(partId));
		} else {
			// The feature creates the writer for this partition, and startEngine wires and
			// registers it.
			startEngine(feature.getEngines().createWriter(partId));
		}
	}

	public void stopIndexWriter(int partId) throws BradatoException {
		if (launcher != null) {
			launcher.stopEngine(getWriterName(partId));
		} else {
			// Stopping removes the engine from the map; a name that was never started is a no-op.
			stopEngine(feature.getName() + "." + getWriterName(partId));
		}
	}

	public void startIndexSearcher(int rowId, int partId) throws BradatoException {
		if (launcher != null) {
			launcher.startSearcher(getSearcherName(rowId, partId));
		} else {
			startEngine(feature.getEngines().createSearcher(rowId, partId));
		}
	}

	public void stopIndexSearcher(int rowId, int partId) throws BradatoException {
		if (launcher != null) {
			launcher.stopEngine(getSearcherName(rowId, partId));
		} else {
			stopEngine(feature.getName() + "." + getSearcherName(rowId, partId));
		}
	}

	/**
	 * The searcher must be running in-process, since its stopped engine object is unregistered
	 * before waiting for the admin API to report it offline.
	 */
	public void destroyIndexSearcher(int rowId, int partId) throws BradatoException, InterruptedException {
		ensureNoLauncher();
		String searcherName = getSearcherName(rowId, partId);
		stopEngine(feature.getName() + "." + searcherName).unregister();
		waitForEngineOffline(searcherName);
	}

	public void waitForEngineOffline(String engineName) throws InterruptedException {
		api.waitUntilOffline(feature.getName(), engineName);
	}

	/**
	 * Returns the EngineServer associated with the named engine, or null if
	 * sharing was not disabled in {@link #setShareEngineServer(boolean)}.
	 */
	public EngineServer getEngineServer(String name) {
		// Also returns null for names that were never started.
		ensureNoLauncher();
		return engineServers.get(name);
	}

	private void startEngine(BradatoEngine engine) throws BradatoException {
		String engineName = engine.getComponentName();
		// Any running engine with the same name is stopped first, so starting an engine twice
		// restarts it.
		stopEngine(engineName);

		log.info("Starting Test Engine %s", engineName);

		if (shareEngineServer) {
			engine.setServer(server);
		} else {
			// A restarted engine reuses the server it had before; a new one gets security info
			// read back from ZooKeeper.
			EngineServer s = engineServers.get(engineName);
			if (s == null) {
				s = new EngineServer();
				s.setSecurityInfo(ZookeeperSecurityInfo.getSecurityInfo());
				engineServers.put(engineName, s);
			}
			engine.setServer(s);
		}

		// Client, tagger and listeners are set before startComponent. The engine is registered
		// only after it starts, and autowiring then gives the dispatchers the new set.
		engine.setClient(client);
		engine.setFeedbackTagger(feedbackTagger);
		engine.setEventListeners(eventListeners);
		engine.startComponent();
		engines.put(engineName, engine);
		autowireEngines();
	}

	private BradatoEngine stopEngine(String name) throws BradatoException {
		// The engine leaves the map before it is stopped, even if stopping later throws.
		return stopEngine(engines.remove(name));
	}

	private boolean isOnline(IndexEngineStatus status) {
		if (status != null) {
			// A missing status counts as offline; searching or indexing counts as online.
			return status.isSearching() || status.isIndexing();
		} else {
			return false;
		}
	}

	private BradatoEngine stopEngine(BradatoEngine engine) throws BradatoException {
		if (engine != null) {
			String engineName = engine.getEngineName();
			log.info("Stopping Test Engine %s", engine.getComponentName());
			engine.stopComponent();
			try {
				// Status is looked up by engine name, not component name, and polled every 50 ms
				// with no timeout until the engine is neither searching nor indexing. An interrupt
				// is rethrown as RuntimeException.
				for (IndexEngineStatus status = getEngineStatus(engineName); isOnline(status); status = getEngineStatus(engineName)) {
					Thread.sleep(50);
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return engine;
	}

	public MessageList delete(String...ids) throws BradatoException {
		// Null or no ids sends nothing and returns null; otherwise all ids go as DELETE documents
		// in a single DocumentList.
		if (ids == null || ids.length == 0) {
			return null;
		}
		DocumentList message = new DocumentList();
		for (String id : ids) {
			IngestDocument doc = new IngestDocument(id);
			doc.setMode(DocumentMode.DELETE);
			message.add(doc);
		}
		return send(message);
	}

	public MessageList feed(IngestDocument...docs) throws BradatoException {
		// With no documents, createDocumentList returns null, and send returns null for a null
		// message.
		return send(createDocumentList(docs));
	}

	/**
	 * Each document gets its own DocumentList, and the lists are then sent as one group.
	 */
	public void feedGroup(IngestDocument...docs) throws BradatoException {
		DocumentList[] messages = new DocumentList[docs.length];
		for (int i = 0; i < docs.length; ++i) {
			messages[i] = new DocumentList();
			messages[i].add(docs[i]);
		}
		this.feedGroup(messages);
	}

	public void feedGroup(GroupedMessage... messages) throws BradatoException {
		// Example with three messages: message 0 gets a new group id and the client id; message 0
		// links message 1 and is sent; message 1 gets the client id, links message 2 and is sent;
		// message 2 gets the client id and is sent last. With no messages, nothing is sent.
		UUID clientId = UUID.randomUUID();
		if(messages.length != 0){
			messages[0].setGroupedMessageId(new GroupedMessageId(UUID.randomUUID().toString()));
			messages[0].setClientId(clientId);
			for(int i =1; i < messages.length;++i){
				messages[i-1].addMessageToGroup(messages[i]);
				this.send(messages[i-1]);
				messages[i].setClientId(clientId);
			}
			this.send(messages[messages.length-1]);
		}

	}

	/**
	 * Returns null for no documents so send can be called on the result without a separate check.
	 */
	public DocumentList createDocumentList(IngestDocument...docs) {
		if (docs == null || docs.length == 0) {
			return null;
		}
		DocumentList message = new DocumentList();
		for (IngestDocument doc : docs) {
			message.add(doc);
		}
		return message;
	}

	public void createSnapshot(String snapshotName) throws BradatoException {
		api.createSnapshot(feature.getName(), snapshotName);
	}

	public void deleteSnapshot(String snapshotName) throws BradatoException {
		api.deleteSnapshot(feature.getName(), snapshotName);
	}

	public IndexSnapshotStatus[] getSnapshots() throws BradatoException {
		return api.getSnapshots(feature.getName());
	}

	/**
	 * Sends the commit and then blocks until every searching engine reports the writer's partition
	 * version.
	 */
	public MessageList commit() throws BradatoException {
		MessageList result = send(new Commit());
		waitForCommit();
		return result;
	}

	public MessageList commitRealTimeFields() throws BradatoException {
		Commit commit = new Commit();
		commit.setMode(Commit.CommitMode.COMMIT_REAL_TIME_FIELDS);
		MessageList result = send(commit);
		waitForCommit();
		return result;
	}

	public MessageList optimize() throws BradatoException {
		MessageList result = send(new Optimize());
		waitForCommit();
		return result;
	}

	/**
	 * Every partition's writer needs a version, and every searching searcher must match it.
	 * Example: writer "v3" with one searcher on "v3" and a non-searching one on "v2" counts as
	 * complete; a searching one on "v2" does not.
	 */
	private boolean isCommitComplete() throws BradatoException {
		IndexStatus status = getIndexStatus();
		for (IndexPartitionStatus part : status.getPartitions()) {
			String masterVersion = part.getWriter().getPartitionVersion();
			if (masterVersion != null) {
				for (IndexEngineStatus engine : part.getSearchers()) {
					if (engine.isSearching()) {
						if (!masterVersion.equals(engine.getPartitionVersion())) {
							return false;
						}
					}
				}
			} else {
				return false;
			}
		}
		return true;
	}

	public void waitForCommit() throws BradatoException {
		waitForCommit(10000);
	}

	/**
	 * Polls every 50 ms until the deadline. An interrupt restores the thread's interrupt flag and
	 * keeps polling. On timeout the index status is logged and the test fails.
	 */
	public void waitForCommit(long timeout) throws BradatoException {
		long endTime = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < endTime) {
			if (isCommitComplete()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		log.info("Index Status: %s", getIndexStatus());
		Assert.fail("Wait For Commit Timeout");
	}

	/*
	 * Static client ID used in the processing result of messages sent
	 * to the content dispatcher.
	 */
	private static final UUID CLIENT_ID = UUID.randomUUID();

	/**
	 * Only IndexMessage is accepted. For a DocumentList, every transformer runs on each document
	 * in order before dispatch.
	 */
	public MessageList send(PlatformMessage message) throws BradatoException {
		if (message instanceof IndexMessage) {
			if (ingestWorkflow.size() != 0 && (message instanceof DocumentList)) {
				for (IngestDocument doc : (DocumentList)message) {
					for (DocumentModifyingTransformer t : ingestWorkflow) {
						t.processDocument(doc);
					}
				}
			}
			/*
			 * Set a ProcessingResult so it is not null when the
			 * ContentDispatcher handles the message.
			 */
			PlatformContext.get().setProcessingResult(new ProcessingResult(CLIENT_ID, cd.getComponentName()));
			// The content dispatcher must be running, since cd is dereferenced here.
			return cd.handleIndexMessage((IndexMessage) message);
		} else {
			// Null returns null without dispatching; any other non-index message is rejected.
			if (message == null) {
				return null;
			}
			throw new IllegalArgumentException("Expected IndexMessage");
		}
	}

	/**
	 * Every query transformer runs in list order on the same request, and the feedback lists that
	 * are not null are concatenated.
	 */
	private List<QueryFeedback> process(QueryRequest request) throws BradatoException {
		List<QueryFeedback> feedback = new ArrayList<>();
		for (QueryTransformer comp : queryWorkflow) {
			List<QueryFeedback> f = comp.processQuery(request);
			if (f != null) {
				feedback.addAll(f);
			}
		}
		return feedback;
	}

	public QueryResponse stream(QueryRequest request) throws BradatoException {
		// Uses a 32767 buffer and streams both facets and documents.
		return stream(request, 32767);
	}

	public QueryResponse stream(QueryRequest request, int bufferSize) throws BradatoException {
		StreamRequestInfo info = new StreamRequestInfo();
		info.setBufferSize(bufferSize);
		info.setStreamFacets(true);
		info.setStreamDocuments(true);
		return stream(request, info);
	}

	public QueryResponse stream(QueryRequest request, StreamRequestInfo info) throws BradatoException {
		MockQueryResponseStream stream = new MockQueryResponseStream(info);
		// Workflow feedback is added before the query dispatcher writes to the stream.
		stream.addFeedback(process(request));
		qd.processStreamedRequest(stream, request);
		return stream.getQueryResponse();
	}

	public QueryResponse search(QueryRequest request) throws BradatoException {
		return this.search(request, true);
	}

	public QueryResponse search(QueryRequest request, boolean logInfo) throws BradatoException {
		long startTime = System.currentTimeMillis();
		// Asks the engines for statistics only when logging is requested.
		request.setProperty("engine.statistics", logInfo);
		QueryResponse response = search(new QueryResponse(request));
		if (logInfo) {
			log.info("Search: %d rows in %dms", response.getTotalRows(), System.currentTimeMillis() - startTime);
			for (QueryFeedback feedback : response.getFeedback()) {
				// Multi-line feedback messages are logged one indented line each.
				for (String line : feedback.getMessage().split("\n")) {
					log.info("  %s", line);
				}
			}
		}
		return response;
	}

	private QueryResponse search(QueryResponse message) throws BradatoException {
		// Workflow feedback is attached to the response before the query dispatcher fills it.
		message.addFeedback(process(message.getQueryRequest()));
		return qd.processQueryResponse(message);
	}

	public IndexApi getIndexApi() {
		return api;
	}

	/**
	 * Waits for all changes to be made visible to all search engines.
	 * @return index status containing visibility information.
	 */
	public IndexStatus waitForSearch() throws InterruptedException {
		// Waits on the query router first, then polls the admin API until the index is searchable.
		qd.getQueryRouter().waitForSearch();
		return api.waitUntilSearchable(feature.getName());
	}

	public IndexStatus waitForIndex() throws InterruptedException {
		return api.waitUntilIndexing(feature.getName());
	}

	public IndexEngineStatus waitForSearch(String engine) throws Exception {
		ensureNoLauncher();
		// Both the router wait and the status poll allow 10000 ms each.
		qd.getQueryRouter().waitForSearch(engine, 10000);
		return waitForSearch(engine, 10000);
	}

	private static boolean isSearching(IndexEngineStatus status) {
		return status != null && status.isSearching();
	}

	private static boolean isIndexing(IndexEngineStatus status) {
		return status != null && status.isIndexing();
	}

	public IndexEngineStatus waitForSearch(String engine, long timeout) throws Exception {
		ensureNoLauncher();
		long endTime = System.currentTimeMillis() + timeout;
		IndexEngineStatus status = getEngineStatus(engine);
		// Status is read once before the loop, so an engine already searching returns without
		// sleeping; after the deadline the final assertion fails the test.
		while (!isSearching(status) && System.currentTimeMillis() < endTime) {
			Thread.sleep(50);
			status = getEngineStatus(engine);
		}
		log.info(String.valueOf(status));
		Assert.assertTrue("Expected Engine " + feature.getName() + "." + engine + " Is Searching", isSearching(status));
		return status;
	}

	public IndexEngineStatus waitForIndex(int partId) throws Exception {
		return waitForIndex(partId, 10000);
	}

	public IndexEngineStatus waitForIndex(int partId, long timeout) throws Exception {
		ensureNoLauncher();
		// Uses the writer's name for the partition and then waits for it to report indexing.
		String engineName = getWriterName(partId);
		long endTime = System.currentTimeMillis() + timeout;
		IndexEngineStatus status = getEngineStatus(engineName);
		while (!isIndexing(status) && System.currentTimeMillis() < endTime) {
			Thread.sleep(50);
			status = getEngineStatus(engineName);
		}
		log.info(String.valueOf(status));
		Assert.assertTrue("Expected Engine " + feature.getName() + "." + engineName + " Is Indexing", isIndexing(status));
		return status;
	}

	public IndexFileStatus[] getIndexFiles() throws IOException {
		return api.listIndexFiles(feature.getName());
	}

	public String listIndexFiles() throws IOException {
		StringWriter out = new StringWriter();
		// Returns the index file listing as formatted text rather than status objects.
		ExportUtils.listFiles(out, api.listIndexFiles(feature.getName()));
		return out.toString();
	}

	public IndexStatus getIndexStatus() {
		return api.getIndexStatus(feature.getName());
	}

	public String getWriterName(int partId) {
		return feature.getEngines().getWriterName(partId);
	}

	public String getSearcherName(int rowId, int partId) {
		return feature.getEngines().getSearcherName(rowId, partId);
	}

	public <T extends BradatoEngine> T getIndexWriter(int partId, Class<T> engineClass) throws Exception {
		return engineClass.cast(getIndexWriter(partId));
	}

	public IndexMessageThread dispatch(IngestDocument...docs) {
		// With no documents, the thread sends null and its result is null.
		return dispatch(createDocumentList(docs));
	}

	public IndexMessageThread dispatch(IndexMessage message) {
		IndexMessageThread thread = new IndexMessageThread(message);
		thread.start();
		return thread;
	}

	/**
	 * Sends one message on its own thread; the result or exception is kept for waitForCompletion.
	 */
	public class IndexMessageThread extends Thread {

		private final IndexMessage message;
		/**
		 * Volatile so that values written by the sending thread are seen by the caller after join.
		 */
		private volatile Exception exception;
		private volatile MessageList result = null;

		private IndexMessageThread(IndexMessage message) {
			this.message = message;
		}

		@Override
		public void run() {
			try {
				this.result = send(this.message);
			} catch (Exception e) {
				this.exception = e;
			}
		}

		public MessageList waitForCompletion() throws Exception {
			// A timeout of zero makes join wait until the send has finished.
			return waitForCompletion(0);
		}

		public MessageList waitForCompletion(long timeout) throws Exception {
			// After a positive timeout, join can return while the send is still running, so the
			// result may still be null.
			this.join(timeout);
			if (exception != null) {
				throw exception;
			}
			return result;
		}
	}

	public IndexEngineStatus getWriterStatus(int partId) {
		return getEngineStatus(getWriterName(partId));
	}

	public IndexEngineStatus getSearcherStatus(int rowId, int partId) {
		return getEngineStatus(getSearcherName(rowId, partId));
	}

	public IndexEngineStatus getEngineStatus(String name) {
		ensureNoLauncher();
		// Every status is checked to survive a serialization round trip with equality before it is
		// returned.
		return assertSerializable(api.getEngineStatus(feature.getName(), name));
	}

	public List<SystemEvent> getSystemEvents() {
		try {
			// Fetches all events with an empty query; any failure becomes RuntimeException.
			return ServiceFactory.getService(EventStoreApi.class).getEvents(new EventQuery()).getEventList();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public EngineClient getClient() {
		return client;
	}

	/**
	 * Admin service that sees only this starter's feature and its client, so status, snapshot and
	 * file calls target the test index.
	 */
	private final class TestIndexApi extends IndexAdminService {

		@Override
		protected IndexFeatureApi createIndexFeature(IndexFeature f) {
			// Each feature API sends through this starter, so admin-issued index messages also
			// pass the ingest workflow.
			return new TestIndexFeatureApi(client, f);
		}

		@Override
		protected EngineClient getClient() {
			return client;
		}

		@Override
		protected List<IndexFeature> getIndexFeatures() {
			List<IndexFeature> result = new ArrayList<>();
			if (feature != null) {
				result.add(feature);
			}
			return result;
		}

	}

	private final class TestIndexFeatureApi extends IndexFeatureApi {

		public TestIndexFeatureApi(EngineClient client, IndexFeature f) {
			super(client, f);
		}

		@Override
		public PlatformMessage send(PlatformMessage msg) throws BradatoException {
			// Index messages go through the starter's send; any other message is rejected.
			if (msg instanceof IndexMessage) {
				return IndexFeatureStarter.this.send(msg);
			}
			throw new IllegalArgumentException("Expected Index Message");
		}
	}
}

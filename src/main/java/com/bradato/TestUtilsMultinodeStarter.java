package com.bradato;

import com.bradato.agent.Launcher;
import com.bradato.agent.LauncherTest;
import com.bradato.agent.NodeControl;
import com.bradato.agent.NodeStartupResult;
import com.bradato.agent.api.AgentApi;
import com.bradato.agent.client.AgentClient;
import com.bradato.agent.model.ProcessBuilderInfo;
import com.bradato.app.AieNodeLauncher;
import com.bradato.app.Bradato;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.feature.SystemFeatureContainer;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.NodeSet;
import com.bradato.app.config.global.StoreStartupConfigurationModel;
import com.bradato.app.config.global.Topology;
import com.bradato.app.config.zookeeper.DeployProject;
import com.bradato.app.config.zookeeper.ReplaceProject;
import com.bradato.bus.Resources;
import com.bradato.configuration.features.core.Index;
import com.bradato.configuration.features.core.TokenizerModel;
import com.bradato.platform.NodeStartupConfiguration;
import com.bradato.platform.engine.IndexFeatureStarter;
import com.bradato.platform.perfmon.integration.StandalonePerformanceMonitor;
import com.bradato.platform.store.StoreTestUtils;
import com.bradato.platform.store.UnclusteredStore;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.LoggingApi;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.service.Platform;
import com.bradato.service.Platform.Mode;
import com.bradato.service.ServiceFactory;
import com.bradato.service.TestingConfigServer;
import com.bradato.test.EsbTestUtils;
import com.bradato.transport.HttpClientTransport;
import com.bradato.util.BradatoLogger;
import com.bradato.util.CapturingLog4jAppender;
import com.bradato.util.FileUtils;
import com.bradato.util.IOUtils;
import com.bradato.util.StringUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class TestUtilsMultinodeStarter implements Closeable {

	private final BradatoLogger log = BradatoLogger.getLogger(TestUtilsMultinodeStarter.class);

	/**
	 * Store ports sit below the platform baseport. For example, baseport 9000 gives a store
	 * baseport of 8975.
	 */
	private static final int storeBaseportOffset = -25;
	
	private final URI[] cfgFiles;
	private Configuration cfg = null;
	private String inProcessNodeName;
	private final int testBaseport;

	private final Map<String, String> datadirs = new HashMap<>();
	private Map<String, String> properties = new HashMap<>();
	private final List<String> jvmArgs = new ArrayList<>();
	private long startupTimeout = 90_000L;
	private long externalNodeMemory = 128;
	private NodeControl nodeControl;
	private boolean enablePerformanceMonitor = false;
	private boolean enableStore = true;
	private boolean packClasspath = false;
	private Mode platformMode = Mode.Test;

	/**
	 * An in-process startup occupies two threads: one that waits for the ready line and one that
	 * runs the node.
	 */
	private final ExecutorService startupExecutor = Executors.newCachedThreadPool();
	private final Map<String, Future<NodeStartupResult>> futures = new ConcurrentHashMap<>();
	/**
	 * Holds only the most recent in-process startup, since at most one in-process node runs at a
	 * time.
	 */
	private Future<Void> innerFuture;
	private final Class<?> testClass;

	/**
	 * 
	 * @param testClass
	 * @param inProcessNodeName
	 * @param cfg
	 * @return starter instance
	 * @throws BradatoException
	 */
	public static TestUtilsMultinodeStarter getInstance(Class<?> testClass, String inProcessNodeName, String... cfg) throws BradatoException{
		return new TestUtilsMultinodeStarter(testClass, inProcessNodeName, cfg);
	}

	TestUtilsMultinodeStarter(Class<?> testClass, String inProcessNodeName, String... cfgFiles) throws BradatoException {
		this(testClass, inProcessNodeName, Platform.instance.baseport(), cfgFiles);
	}

	/**
	 * System properties for ports are set before the configuration files are resolved, so they are
	 * in place when the configuration is loaded.
	 */
	TestUtilsMultinodeStarter(Class<?> testClass, String inProcessNodeName, int testBaseport, String... cfgFiles) throws BradatoException{

		TestUtils.setProperty("port", Integer.toString(testBaseport));
		TestUtils.setProperty("storeBaseport", ""+(Platform.instance.baseport() + storeBaseportOffset));
		TestUtils.setProperty("baseport", Integer.toString(Platform.instance.baseport()));
		
		this.testClass = testClass;
		this.inProcessNodeName = inProcessNodeName;
		this.testBaseport = testBaseport;
		this.cfgFiles = new URI [cfgFiles.length];
		for (int i = 0; i < cfgFiles.length; i++) {
			try {
				// Configuration paths are resolved relative to the test class. A failure is logged
				// and rethrown unchanged.
				this.cfgFiles[i] = TestUtils.getTestUri(testClass, cfgFiles[i]);
			} catch (IllegalArgumentException ex) {
				log.error(PlatformError.CODE_ERROR, ex, "Cannot load cfg file %s, is the source project open?", cfgFiles[i]);
				throw ex;
			}
		}
	}
	
	private boolean initialized = false;

	/**
	 * Generates a platform configuration for this set of projects.
	 * 
	 * @throws BradatoException 
	 */
	public void initConfig() throws BradatoException{
		// Runs once per starter. Test properties become system properties before the configuration
		// is loaded. Properties added later still reach nodes through startNode, but not this
		// JVM's system properties.
		if (!initialized){
			for (Entry<String, String> entry: properties.entrySet()){
				TestUtils.setProperty(entry.getKey(), entry.getValue());
			}
		
			cfg = TestUtils.getConfiguration(false, enableStore, true, cfgFiles);
			initialized = true;
			// Verify an in-process node name
			if (cfg.getTopology().getNode(inProcessNodeName) == null && !inProcessNodeName.equals("local")){
				//support for in-process nodesets
				NodeSet ns = cfg.getTopology().getNodeSet(inProcessNodeName);
				if (ns == null || ns.size() != 1){
					throw new BradatoException(ConfigurationError.INCOMPATIBLE_CONFIGURATION, "Multinode starter requires an existing node or a single-node nodeset for the inProcessNodeName, %s does not exist or is a multinode nodeset", inProcessNodeName);
				}
				this.inProcessNodeName = ns.iterator().next().getName();
				log.info("Translated inProcessNode name from nodeset %s to %s", ns.getName(), this.inProcessNodeName);
			}

			// make sure all client access is not cached
			HttpClientTransport.instance().resetClient();
		}
	}

	/**
	 * Prepares topology and starts all nodes, deleting existing data first.
	 * 
	 * @throws Throwable any failure from node startup
	 */
	public void startAll() throws Throwable{
		startAll(true);
	}
	/**
	 * Prepares topology and starts all nodes.
	 * 
	 * @param deleteData true to delete existing data before starting
	 * @throws Throwable any failure from node startup
	 */
	public void startAll(boolean deleteData) throws Throwable{
		initConfig();

		Topology topo = cfg.getTopology();
		if (deleteData){
			deleteAllData();
		}

		startIndex();

		for (Node node: topo.getNodes()){
			// Nodes start without waiting. confirmAllStarted then collects every result. Debug
			// port 0 means no debugger.
			startNode(node.getName(), 0, false);
		}

		confirmAllStarted();
	}

	/**
	 * Deletes cluster files and node-specific data directories.
	 * @throws IOException if files cannot be deleted
	 * @throws BradatoException if cluster configuration files cannot be interpreted
	 */
	public void deleteAllData() throws IOException, BradatoException{

		initConfig();
		final Topology topo = cfg.getTopology();
		for (Node node: topo.getNodes()){
			deleteData(node.getName());
		}

		deleteIndex();
	}
	/**
	 * Deletes cluster files.
	 * @throws IOException if files cannot be deleted
	 */
	public void deleteIndex() throws IOException {
		// Removes the whole data directory, including every data-<node> folder and the index.
		File data = new File(findProjectOrTarget(),  "data");
		FileUtils.deleteFile(data);
	}
	/**
	 * Deletes the files of one index partition.
	 * @throws IOException if files cannot be deleted
	 * @param partition index partition to delete
	 */
	public void deleteIndex(String partition) throws IOException {
		File data = new File(findProjectOrTarget(),  "data");
		data = new File(data, "index");
		data = new File(data, partition);
		FileUtils.deleteFile(data);
	}

	/**
	 * Deletes cluster files for this node.
	 * @throws IOException if files cannot be deleted
	 */
	public void deleteData(String nodeName) throws IOException {
		// Clears both the data-<node> folder under data and the node's own data directory. These
		// differ when the data directory has been overridden or when no target directory exists.
		File data = new File(new File(findProjectOrTarget(),  "data"), "data-" + nodeName);
		FileUtils.deleteFile(data);
		FileUtils.deleteFile(new File(getNodeDataDirectory(nodeName)));
	}

	/**
	 * Starts a node.
	 * @param nodeName name of the node to start
	 * @return future of the node startup result
	 * @throws Exception if startup fails
	 */
	public Future<NodeStartupResult> startNode(String nodeName) throws Exception{
		return startNode(nodeName, 0, true);
	}

	/**
	 * Starts a node.
	 * @param nodeName name of the node to start
	 * @return future of the node startup result
	 * @throws Exception if startup fails
	 */
	public Future<NodeStartupResult> startNode(String nodeName, int debugPort) throws Exception{
		return startNode(nodeName, debugPort, true);
	}

	/**
	 * Returns the first registered project whose name prefixes the node name. HashMap order is
	 * unspecified, so overlapping prefixes such as "a" and "ab" may resolve either way. Falls back
	 * to the application name.
	 */
	private String computeProjectName(String nodeName){
		for (String p: projects.keySet()){
			if (nodeName.startsWith(p)){
				return p;
			}
		}
		return cfg.getApplicationName();
	}

	/**
	 * The application itself always gets offset 0, even if it was also registered through
	 * addProject.
	 */
	private int computeProjectOffset(String nodeName){
		String project = computeProjectName(nodeName);
		if (project.equals(cfg.getApplicationName())){
			return 0;
		}
		return projects.get(project);
	}

	private final HashMap<String, Integer> projects = new HashMap<>();
	public void addProject(String name, int baseportOffset){
		projects.put(name, baseportOffset);
	}

	private IndexFeatureStarter indexFeatureStarter = null;
	public void startIndex() throws BradatoException{
		// Index engines start only in clustered mode, which is the opposite of the store.
		if (Platform.instance.mode() != Mode.Clustered){
			// index engines are only started here in clustered mode
			return;
		}

		initConfig();
		Platform.instance.setProjectName(cfg.getApplicationName());
		IndexFeatureStarter.SystemConfig sysCfg = new IndexFeatureStarter.SystemConfig();
		sysCfg.setSchema(this.getCfg().getDefaultSchema());
		for(SystemFeatureContainer<TokenizerModel> tmodelContainer : this.getCfg().getFeatureContainers(TokenizerModel.class).values()) {
			TokenizerModel tm = (TokenizerModel) tmodelContainer.getSystemFeature();
			sysCfg.addTokenizer(tm);
		}
		this.indexFeatureStarter = new IndexFeatureStarter();
		this.indexFeatureStarter.initializeIndexFeature(sysCfg, (Index) getCfg().getFeatureContainer(Index.class.getName()).getSystemFeature());
		this.indexFeatureStarter.startEngines();
	}

	public void stopIndex(){
		if (indexFeatureStarter != null){
			IOUtils.close(indexFeatureStarter);
		}
	}
	
	/**
	 * Starts a node.
	 * @param nodeName name of the node to start
	 * @param waitForStartup true to wait for startup, false to start asynchronously
	 * @return future of the node startup result
	 * @throws Exception if startup fails
	 */
	public Future<NodeStartupResult> startNode(String nodeName, int debugPort, boolean waitForStartup) throws Exception{
		initConfig();

		final String projectName = computeProjectName(nodeName);
		int projectOffset = computeProjectOffset(nodeName);
		
		// Remove project prefix from node name so we can find a matching topology node
		final String projectSpecificNodeName = nodeName.replace(projectName+"-", "");

		// Verify node exists in topology
		// does not start for missing nodes
		initZoo(projectName);
		Platform.instance.setProjectDataDirectory(findProjectOrTarget().getAbsolutePath());
		Node nd = getCfg().getTopology().getNode(projectSpecificNodeName);
		if (nd == null){
			throw new BradatoException(ConfigurationError.NODE_DOES_NOT_EXIST, "%s is not declared in the topology.  Allowed nodes: %s", nodeName, StringUtils.join(getCfg().getTopology().getNodes(), ", "));
		}
		
		// Each node's base port is shifted by its project's offset, so several projects can share
		// one topology without port clashes.
		NodeStartupConfiguration nodeCfg = new NodeStartupConfiguration(nd.getStartupCfg(), nd.getBasePort()+projectOffset){
			private static final long serialVersionUID = 1L;
			@Override public String displayName() { return String.format("TEST.MULTI.NODE %7s", this.getNode()); }
		};
		
		nodeCfg.setNode(projectSpecificNodeName);
		nodeCfg.setZooHosts(TestingConfigServer.instance().getConnectString());
		nodeCfg.setProjectName(projectName);
		
		nodeCfg.setDataDirectory(getNodeDataDirectory(nodeName));
		nodeCfg.setLogDirectory(getNodeLogDirectory(nodeName));
		nodeCfg.setEnvironment(Platform.instance.getProjectEnvironment());
		
		FileUtils.createDirectory(nodeCfg.getLogDirectory());
		FileUtils.createDirectory(nodeCfg.getDataDirectory());
		nodeCfg.setProfilerInstallDirectory("");

		// add the local classpath to child JVM's
		String cpToUse = System.getProperty("java.class.path");
		
		// projects can generate very large classpath's
		// that cannot be passed to the child JVM on
		// command line.  They are packaged into a jar
		if (isPackClasspath()){
			// Each node gets its own packed jar under the relative target directory, so concurrent
			// starts do not share a file.
			File packedJar = new File("target/", "classpath-container-"+nodeName+".jar");
			ClasspathPacker packer = new ClasspathPacker(cpToUse, new File(System.getProperty("user.dir")), packedJar);
			cpToUse = packer.getModifiedClasspath();
		}

		String cpSep = System.getProperty("path.separator");

		String appPath = TestUtils.getTrunkDirectory().getAbsolutePath() + "/app";
		// app and app/conf come before the test classpath, so their classes and resources are
		// found first.
		nodeCfg.setClasspath(FilenameUtils.normalize(appPath) + cpSep + FilenameUtils.normalize(appPath + "/conf") + cpSep + cpToUse);
		
		nodeCfg.setProjectDirectory(Resources.getProject());
		nodeCfg.setLogProcessOutput(true);
		
		// allow tests to customize properties for all nodes
		nodeCfg.getProperties().putAll(properties);

		// pass the local java library path to the nodes
		nodeCfg.getProperties().put("java.library.path", System.getProperty("java.library.path"));

		// index directory under the working directory's target
		nodeCfg.getProperties().put("test.index.dir", System.getProperty("user.dir") + "/target/data");

		// pass the bradato home so tests do not have to configure it in junit classes
		nodeCfg.getProperties().put("bradato.home", Resources.getHome());
		
		for (String arg: jvmArgs){
			nodeCfg.getJvmArguments().add(arg);
		}
		if (debugPort > 0){
			nodeCfg.setDebugPort(debugPort);
		}
		// ports for the node launcher
		nodeCfg.getProperties().put("bradato.port", ""+(testBaseport+projectOffset));
		nodeCfg.getProperties().put("bradato.storeBaseport", ""+(Platform.instance.baseport() + storeBaseportOffset));
		
		Future<NodeStartupResult> future = null;
		
		// Compared against the full name as passed in, before the project prefix is removed.
		if (nodeName.equals(inProcessNodeName)) {
			
			log.info("Starting Internal Node : %s", nodeName);
			
			Platform.instance.setProjectName(projectName);
			Platform.instance.setNodeName(nodeName);
			Platform.instance.setBaseport(projectName, nodeCfg.getEnvironment(), nodeName, nodeCfg.getBaseport());
			TestUtils.setProperty("data.directory", Resources.getDataDirectory().getAbsolutePath());

			// copy node properties into the system properties
			for (Entry<String, String> entry: nodeCfg.getProperties().entrySet()){
				TestUtils.setProperty(entry.getKey(), entry.getValue());
			}

			nodeCfg.setOsFamily(IOUtils.getOSFamily());
			ProcessBuilderInfo processInfo = nodeCfg.create();
			List<String> args = processInfo.getArguments();
			
			// trim the pieces we do not need
			// the platform already has the JVM, 
			// the classes are already available
			Iterator<String> iter = args.iterator();
			while (iter.hasNext()) {
				String arg = iter.next();
				// The in-process node reuses this JVM, so JVM options, system properties and the
				// classpath are dropped from the generated command line. A "-cp" flag also drops
				// the next element, which is its classpath value. Only the main class and program
				// arguments are handed to runMain.
				if (arg.startsWith("-X") || arg.startsWith("-D") || arg.startsWith("-cp")){
					iter.remove();
				}
				if (arg.startsWith("-cp") && iter.hasNext()){
					iter.next(); iter.remove();
				}
			}
			future = startupExecutor.submit(new Callable<NodeStartupResult>(){
				@Override public NodeStartupResult call() throws Exception{
					NodeStartupResult res = new NodeStartupResult();
					try{
						// listen before the node starts, so that its ready message is not missed
						CapturingLog4jAppender logcap = CapturingLog4jAppender.install(Bradato.class);
						innerFuture = startupExecutor.submit(new Callable<Void>(){
							@Override public Void call() throws BradatoException, InterruptedException {
								Thread.currentThread().setName("internal aie node startup thread");
								AieNodeLauncher.runMain(args.toArray(new String[]{}));
								return null;
							}
						});

						try {
							// Polls every 100 ms until a "System Ready" line is logged or runMain
							// returns. If runMain never logs it and never returns, only the
							// caller's timeout on the outer future ends the wait.
							while (logcap.count(".*System Ready.*", false) == 0 && !innerFuture.isDone()) {
								Thread.sleep(100L);
							}
						} finally{
							logcap.uninstallThis();
						}
						// If runMain has already returned, get() rethrows its failure as an
						// ExecutionException. That is recorded with exit code 1. A normal return
						// before the ready line counts as a success.
						if (innerFuture.isDone()){
							innerFuture.get();
						}
					}catch (ExecutionException ee){
						res.setException((Exception)ee.getCause());
						res.setExitCode(1);
					}catch (Exception ex){
						res.setException(ex);
					}
					return res;
				}
			});
		}else{
			future = nodeControl.start(nodeCfg);
		}
		if (waitForStartup){
			// With a debug port set, the timeout is 999999999 ms, about 11.6 days, so a paused
			// debugger does not fail startup. Otherwise startupTimeout applies, 90 000 ms by
			// default.
			NodeStartupResult startupResult = future.get(nodeCfg.getDebugPort() == null ? startupTimeout : 999999999, TimeUnit.MILLISECONDS);
			// Either a non-null exit code or an exception means failure. The in-process path sets
			// an exit code only when runMain threw.
			if (startupResult.getExitCode() != null || startupResult.getException() != null){
				throw new BradatoException(PlatformError.SERVER_STARTUP_FAILURE, startupResult.getException(), "Could not start node %s: %s", nodeCfg.getNode(), startupResult.getStandardError());
			}
		}

		// Keyed by nodeCfg.getNode(), the name without the project prefix. shutdownAll and
		// confirmAllStarted cover only nodes recorded here. Starting a node again under the same
		// key replaces the earlier future.
		futures.put(nodeCfg.getNode(), future);

		return future;
	}

	private volatile StandalonePerformanceMonitor perfmon = null;
	private UnclusteredStore store = null;
	private final HashSet<String> deployedProjects = new HashSet<>();
	private Launcher agentLauncher;
	private AgentClient agentClient;

	/**
	 * Starts the agent, perfmon server and store as needed and deploys the project files.
	 * @param projectName the project to deploy
	 */
	private synchronized void initZoo(String projectName) throws IOException, BradatoException, InterruptedException{
		Platform.instance.setProjectName(projectName);

		// make sure Platform is set up for wherever we run
		Platform.instance.setMode(platformMode);
		Platform.instance.setFaultTolerant(getCfg().isFaultTolerant());

		if (nodeControl == null){
			// Start rest API agent so NodeControl can work
			final int baseport = Platform.instance.baseport()-1;
			agentLauncher = LauncherTest.makeLauncher(baseport, false, TestingConfigServer.instance().getConnectString());
			agentClient = new AgentClient(URI.create(String.format("http://localhost:%d/remoting/%s", baseport, AgentApi.class.getName())));
			agentClient.connect(null, null);
			nodeControl = new NodeControl(agentClient);
		}

		if (enablePerformanceMonitor && perfmon == null){
			restartPerfmonServer();
		}
		URI[] files = cfgFiles;
		// The standalone store runs only outside clustered mode. Its configuration file is then
		// deployed along with the test configuration files.
		if (enableStore && Platform.instance.mode() != Mode.Clustered){
			if (store == null){
				startStore();
			}
			// the store file is added as an absolute path so it works outside of a project
			files = Arrays.copyOf(cfgFiles, cfgFiles.length + 1);
			files[cfgFiles.length] = new File(TestUtils.getTrunkDirectory(), "app/test/com/bradato/TestUtilsMultinodeStarter-store.xml").getAbsoluteFile().toURI();
		}

		if (!deployedProjects.contains(projectName)){
			try(DeployProject dp = new DeployProject()){
				dp.setZooKeeper(TestingConfigServer.instance().getConnectString());
				dp.setProjectName(projectName);
				dp.setProjectUris(files);
				dp.run();
			}
			deployedProjects.add(projectName);
		}
	}

	public void replaceProject(String ... files) throws BradatoException, IOException {
		String[] transformed = new String[files.length];
		for (int i = 0; i < files.length; i++ ) {
			transformed[i] = new File(TestUtils.getTestUri(testClass, files[i])).getAbsolutePath();
		}
		try (ReplaceProject rp = new ReplaceProject()) {
			rp.setZooKeeper(TestingConfigServer.instance().getConnectString());
			rp.setProjectName(getProjectName());
			rp.setProjectFiles(transformed);
			rp.run();
		}
		restartAll();
	}

	/**
	 * Does nothing if the agent was never started.
	 */
	public void waitForShutdown(String nodeName) throws Exception {
		if (nodeControl == null){
			return;
		}
		nodeControl.waitForShutdown(nodeName);
	}

	/**
	 * Optionally sets the data directory for a node.
	 * This must be called before starting the node.
	 * @param nodeName the node to assign
	 * @param datadir the data directory
	 */
	public void setNodeDataDirectory(String nodeName, String datadir){
		datadirs.put(nodeName, datadir);
	}

	/**
	 * Gets the data directory for a node.
	 * The node does not need to be started for this method.
	 * @param nodeName the node to query
	 * @return the data directory
	 */
	public String getNodeDataDirectory(String nodeName){
		// An override must be set before the node starts, because startNode reads it when building
		// the startup configuration.
		if (datadirs.containsKey(nodeName)){
			return datadirs.get(nodeName);
		}
		return new File(findProjectOrTarget(), "data-"+nodeName).getAbsolutePath();
	}

	/**
	 * Prefers the project's target directory, then target under the working directory, and finally
	 * the project directory itself.
	 */
	private File findProjectOrTarget(){
		File project = new File(Resources.getProject());
		File target = new File(project, "target");
		if (!target.exists()){
			target = new File("target");
		}
		if (target.exists()){
			return target;
		}
		return project;
	}

	/**
	 * Gets the log directory for a node.
	 * The node does not need to be started for this method.
	 * @param nodeName the node to query
	 * @return the log directory
	 */
	public String getNodeLogDirectory(String nodeName){
		return new File(findProjectOrTarget(), "logs-"+nodeName).getAbsolutePath();
	}

	/**
	 * Ensures that all started nodes start successfully.
	 * @throws Throwable Any Throwable from the startup threads
	 */
	public void confirmAllStarted() throws Throwable{
		// Waits without a timeout on every recorded startup. The first failure is thrown and later
		// ones are attached to it as suppressed.
		Throwable th = null;

		for (Future<NodeStartupResult> future: futures.values()){
			try{
				NodeStartupResult res = future.get();
				if (res.getException() != null){
					if (th == null) 	   {th = res.getException();}
					else th.addSuppressed(res.getException());
				}
			}catch (ExecutionException ee){
				if (th == null)	 	  {th = ee.getCause();}
				else th.addSuppressed(ee);
			}
		}
		if (th != null) throw th;
	}

	/**
	 * Shuts down a node.
	 * @param nodeName the node to shut down
	 * @param deleteData true to delete the node's data directory, false to leave it intact
	 * @param immediate true for a shutdown -now, false for a soft stop
	 * @throws Exception
	 */
	public void shutdown(String nodeName, boolean deleteData, boolean immediate) throws Exception{
		// The in-process node is stopped through the launcher. Waiting on innerFuture ensures
		// runMain has returned before the properties are reset. Errors from the reset are ignored.
		if (inProcessNodeName.equals(nodeName)){
			try{
				AieNodeLauncher.shutdownInternalNode(immediate);
				if (innerFuture != null) {
					innerFuture.get();
				}
			}finally{
				try {
					TestUtils.resetProperties();
				} catch (Exception ex){}
			}
		}else if (nodeControl.getStartedNodes().contains(nodeName)){
			if (immediate){
				nodeControl.kill(nodeName);
			} else {
				// Soft stops hold the starter's lock, so they do not overlap each other or
				// initZoo.
				synchronized(this){
					nodeControl.shutdown(nodeName);
					nodeControl.waitForShutdown(nodeName);
				}
			}
		}
		if (deleteData){
			deleteData(nodeName);
		}
	}

	/**
	 * Shuts down a node.
	 * @param nodeName the node to shut down
	 * @throws Exception
	 */
	public void shutdown(String nodeName) throws Exception{
		this.shutdown(nodeName, true, false);
	}
	/**
	 * Shuts down a node immediately, forcing the process to exit.
	 * @param nodeName the node to shut down
	 */
	public void kill(String nodeName){
		// Only external nodes can be killed.
		if (inProcessNodeName.equals(nodeName)){
			throw new IllegalArgumentException("Cannot kill the in-process node "+nodeName);
		}
		nodeControl.kill(nodeName);
	}

	/**
	 * The nested finally blocks close perfmon and the store even if killing the nodes or stopping
	 * the agent fails. The perfmon field is cleared even if closing it throws.
	 */
	public void shutdownConfigurationServer() throws BradatoException, InterruptedException{
		try {
			if (nodeControl != null){
				nodeControl.killAll();
				agentLauncher.shutdown();
				nodeControl = null;
				agentLauncher = null;
				agentClient = null;
			}
		} finally{
			try{
				if (perfmon != null){
					try {
						perfmon.close();
					}catch (IOException ioe){
						throw new BradatoException(PlatformError.PERFORMANCE_MONITOR_UNAVAILABLE, ioe, "Unable to shutdown the perfmon server");
					}finally{
						perfmon = null;
					}
				}
			}finally{
				if (enableStore){
					try {
						stopStore();
					} catch (IOException e) {
						throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e, "Unable to shutdown the store");
					}
				}
			}
		}
	}

	/**
	 * Stops all nodes and the config server.
	 * @throws Exception
	 */
	public void shutdownAll() throws Exception{
		shutdownAll(true);
	}

	/**
	 * Restarts run in parallel on the startup executor and keep the nodes' data. The first failure
	 * is thrown without waiting for the remaining restarts.
	 */
	public void restartAll() throws BradatoException{
		List<Future<NodeStartupResult>> restartFutures = new ArrayList<>();
		for (final Node nd: cfg.getTopology().getNodes()){
			restartFutures.add(startupExecutor.submit(new Callable<NodeStartupResult>(){
				@Override
				public NodeStartupResult call() throws Exception {
					shutdown(nd.getName(), false, false);
					if (nd.getName().equals(inProcessNodeName)){
						// in process node clears the system properties it initually starts with
						TestUtils.setProperty("baseport", Integer.toString(Platform.instance.baseport()));					
					}
					Future<NodeStartupResult> start = startNode(nd.getName());
					return start.get();
				}
			}));
		}
		for (Future<NodeStartupResult> future: restartFutures){
			try {
				future.get();
			} catch (InterruptedException e) {
				throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e, "Interrupted waiting for node restart");
			} catch (ExecutionException e) {
				throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e.getCause(), "Node restart encountered exception");
			}
		}
	}

	/**
	 * Stops all nodes and configuration server.
	 * @param deleteData true to delete the data directories of nodes, false to preserve them.
	 * @throws Exception
	 */
	public void shutdownAll(boolean deleteData) throws Exception{
		shutdownAll(deleteData, false);
	}

	/**
	 * Stops all nodes and configuration server.
	 * @param deleteData true to delete the data directories of nodes, false to preserve them.
	 * @param immediate true to kill nodes immediately, false for soft stop
	 * @throws Exception
	 */
	public void shutdownAll(boolean deleteData, boolean immediate) throws Exception{

		// Only the first shutdown failure is kept. The executor is stopped with shutdownNow, which
		// interrupts any startup still running. The index is stopped, and deleted if requested,
		// whatever failed before.
		try{
			try{
				Exception resEx = null;
				for (String nodeName: futures.keySet()){
					try{
						shutdown(nodeName, deleteData, immediate);
					}catch (Exception ex) {
						if (resEx == null) { resEx = ex; }
					}
				}
				if (resEx != null) { throw resEx; }
			} finally{
				startupExecutor.shutdownNow();
				IOUtils.close(nodeControl);
				shutdownConfigurationServer();
			}
		}finally{
			stopIndex();

			if (deleteData){
				deleteIndex();
			}
		}
	}

	/**
	 * Gets a map of all properties for nodes.
	 * @return map of properties
	 */
	public Map<String, String> getProperties() {
		// Returns the live map. Changes affect nodes started afterwards.
		return properties;
	}

	/**
	 * Sets a property for all nodes.
	 * This method is cumulative; any properties set this way
	 * will be added to any existing properties.
	 * @param name property name
	 * @param value property value
	 */
	public void setProperty(String name, String value){
		this.properties.put(name, value);
	}

	/**
	 * Replaces the set of properties for all nodes.
	 * The set of properties will be replaced with the provided map.
	 * @param properties map of properties
	 */
	public void setProperties(Map<String, String> properties) {
		// Keeps the caller's map itself, so later changes by the caller are seen at the next node
		// start.
		this.properties = properties;
	}

	/**
	 * Adds a JVM argument for all nodes.
	 * This method is cumulative; any arguments set this way
	 * will be added to any existing arguments.
	 * @param arg the argument, including the leading dash
	 */
	public void addJvmArg(String arg){
		jvmArgs.add(arg);
	}

	/**
	 * Gets the configuration after initialization.
	 * @return the configuration
	 */
	public Configuration getCfg() {
		return cfg;
	}

	/**
	 * Gets the maximum allowed time for startup, in milliseconds.
	 * @return startup timeout
	 */
	public long getStartupTimeout() {
		return startupTimeout;
	}

	/**
	 * @param startupTimeout the startupTimeout to set
	 */
	public void setStartupTimeout(long startupTimeout) {
		this.startupTimeout = startupTimeout;
	}

	public long getExternalNodeMemory() {
		return externalNodeMemory;
	}
	public void setExternalNodeMemory(long externalNodeMemory) {
		this.externalNodeMemory = externalNodeMemory;
	}
	public String getProjectName(){
		return cfg.getApplicationName();
	}

	/**
	 * True to start the standalone performance monitor server. Defaults to false;
	 * @return the enablePerformanceMonitor
	 */
	public boolean isEnablePerformanceMonitor() {
		return enablePerformanceMonitor;
	}

	/**
	 * True to start the standalone performance monitor server.  Defaults to false.
	 * @param enablePerformanceMonitor the enablePerformanceMonitor to set
	 */
	public void setEnablePerformanceMonitor(boolean enablePerformanceMonitor) {
		this.enablePerformanceMonitor = enablePerformanceMonitor;
	}

	public void stopPerfmonServer() throws InterruptedException, BradatoException, IOException{
		if (perfmon != null){
			perfmon.close();
			perfmon = null;
		}
	}
	
	public void restartPerfmonServer() throws BradatoException, IOException{
		perfmon = new StandalonePerformanceMonitor();
		try {
			perfmon.setDataDirectory(TestUtils.getTestOutputDirectory().getAbsolutePath());
		} catch (IOException e) {
			throw new BradatoException(PlatformError.FAILED_WRITE, e, "failed to create data dir for perfmon server");
		}
		perfmon.start();
	}

	/**
	 * @return the enableStore
	 */
	public boolean isEnableStore() {
		return enableStore;
	}

	/**
	 * @param enableStore the enableStore to set
	 */
	public void setEnableStore(boolean enableStore) {
		this.enableStore = enableStore;
	}

	public void stopStore() throws InterruptedException, BradatoException, IOException{
		IOUtils.close(store);
	}

	public void startStore() throws BradatoException{
		try {
			final int bp = Platform.instance.baseport() + storeBaseportOffset;

			StoreStartupConfigurationModel mdl = new StoreStartupConfigurationModel();
			mdl.setBaseport(bp);
			mdl.setZooHosts(TestingConfigServer.instance().getConnectString());
			cfg.getTopology().setStoreServerCfg(mdl);

			// configure the store's JMX port from the in-process node
			Node nd = getCfg().getTopology().getNode(inProcessNodeName);
			if (nd == null){
				throw new BradatoException(ConfigurationError.NODE_DOES_NOT_EXIST, "In process node %s does not exist in topology", this.inProcessNodeName);
			}
			// The store's JMX port is derived from the in-process node's base port plus the remote
			// JMX offset.
			final int jmxRmiPort = nd.getBasePort()+DefaultEndpoints.Ports.REMOTE_JMX_PORT_OFFSET.getOffset();
			store = StoreTestUtils.startStore(bp, jmxRmiPort);
		} catch (Exception e) {
			// Any failure, including a missing in-process node, is thrown wrapped as
			// UNHANDLED_EXCEPTION.
			throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e, "Could not start store");
		}
	}
	
	/**
	 * sets the logging levels of the relevant classes in all other nodes
	 * to whatever they are in this JVM.
	 * 
	 * @throws IOException
	 * @throws BradatoException
	 */
	public void propagateTestingLogLevels() throws IOException, BradatoException {
		for (Node node : this.cfg.getTopology().getNodes()) {
			propagateTestingLogLevels(node.getName());
		}
	}
	
	public void propagateTestingLogLevels(String nodeName) throws IOException, BradatoException {
		// The in-process node shares this JVM's loggers, so there is nothing to propagate to it.
		if (inProcessNodeName.equals(nodeName)){
			return;
		}
		LoggingApi api = ServiceFactory.getService(LoggingApi.class, nodeName);		
		for (String logger : EsbTestUtils.getLoggedClasses()) {
			api.changeLogLevel(logger, Logger.getLogger(logger).getLevel().toString());
		}
		log.info("Propogated logging levels to %s for %s", nodeName, EsbTestUtils.getLoggedClasses());
	}

	/**
	 * @param packClasspath the packClasspath to set
	 */
	public void setPackClasspath(boolean packClasspath) {
		this.packClasspath = packClasspath;
	}

	/**
	 * @return the packClasspath
	 */
	public boolean isPackClasspath() {
		return packClasspath;
	}

	/**
	 * Kills every node immediately and deletes all data. Any failure is wrapped in an IOException
	 * to fit the Closeable contract.
	 */
	@Override public void close() throws IOException{
		try{
			shutdownAll(true, true);
		}catch (Exception ex){
			throw new IOException(ex);
		}
	}

	/**
	 * @return the platformMode
	 */
	public Mode getPlatformMode() {
		return platformMode;
	}

	public void setPlatformMode(Mode platformMode) {
		this.platformMode = platformMode;
	}
}

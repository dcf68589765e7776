package com.bradato.platform.engine.process;

import com.bradato.agent.Launcher;
import com.bradato.agent.LauncherTest;
import com.bradato.agent.api.AgentApi;
import com.bradato.agent.client.AgentClient;
import com.bradato.agent.client.ArbitraryJavaStartupConfiguration;
import com.bradato.agent.model.ProcessHandle;
import com.bradato.service.Platform;
import com.bradato.service.TestingConfigServer;
import com.bradato.util.BradatoLogger;
import com.bradato.util.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts index engine processes through a local launcher and agent client, tracking at most one
 * process handle per job ID; close() shuts the launcher down.
 */
public class IndexProcessStarter implements Closeable {
  
  private Launcher launcher;
  private AgentClient client;
  private final BradatoLogger log = BradatoLogger.getLogger(this.getClass());
  private String indexName = "index";
  private final Map<String, ProcessHandle> handles = new HashMap<String, ProcessHandle>();
  private final Map<String, String> properties = new HashMap<String, String>();
  
  /**
   * Add a system property passed to every started process.
   * 
   * @param name the property name
   * @param value the property value
   */
  public void addProperty(String name, String value) {
    properties.put(name, value);
  }
  
  /**
   * Return the working directory for the process with the given job ID. 
   * 
   * @param jobId the job ID of the process
   * @return a working directory for that process's job
   */
  public File getProjectDirectory(String jobId) {
    // The path is relative to the current working directory. For example, index name "index" and
    // job "w1" give target/AieIndexLauncher/index.w1.
    return new File(new File(new File("target"), "AieIndexLauncher"), getIndexName() + "." + jobId);
  }
  
  /**
   * Start the launcher.
   */
  public void start() {
    // The launcher and the agent URI both use this port, one below the platform base port, so the
    // client reaches the launcher created here.
    int baseport = Platform.instance.baseport()-1;
    // Each piece is created only if missing, so calling start() again reuses the existing launcher
    // and connection.
    if(launcher == null) {
      try {
        launcher = LauncherTest.makeLauncher(baseport, false, getZookeeper());
      } catch (InterruptedException e) {
        // Restores the interrupt flag before wrapping, so callers can still see the interrupt.
        Thread.currentThread().interrupt();
        throw new RuntimeException(e);
      }
    }
    if(client == null) {
      client = new AgentClient(
            URI.create(String.format("http://localhost:%d/remoting/%s", baseport, AgentApi.class.getName())));
      client.connect(null, null);
    }
  }
  
  /**
   * Get the name of the index we are going to kick off.
   * @return the name of the index.
   */
  public String getIndexName() {
    return indexName;
  }
  
  /**
   * @param value Set the name of the index
   */
  public void setIndexName(String value) {
    this.indexName = value;
  }
  
  /**
   * @return a zookeeper connection string.
   */
  public String getZookeeper() {
    return TestingConfigServer.instance().getConnectString();
  }
  
  /**
   * Start a searcher.
   * 
   * @param jobId the id to assign the job
   */
  public void startSearcher(String jobId) {
    startEngine(jobId, "-reader");
  }
  
  /**
   * Start a writer
   * @param jobId the id to assign the job
   */
  public void startWriter(String jobId) {
    startEngine(jobId, "-writer");
  }
  
  /**
   * Stop the engine
   * @param jobId the job ID to stop
   */
  public synchronized void stopEngine(String jobId) {
    // The handle is removed before shutdown is requested, so the job is no longer tracked even if
    // shutdownProcess throws.
    ProcessHandle handle = handles.remove(jobId);
    
    if(handle != null) {
      client.shutdownProcess(handle, false);
    } else {
      throw new IllegalStateException("Process named '" + jobId + "' not running");
    }
  }
  
  /**
   * Start an engine. This method is thread safe.
   * 
   * @param jobId id to apply to the engine.
   * @param writerOrReader whether it is a writer or a reader
   */
  public synchronized void startEngine(String jobId, String writerOrReader) {
    // Duplicate job IDs are rejected. The handle is stored only after startProcess returns, so a
    // failed start leaves no entry.
    if(handles.containsKey(jobId)) {
      throw new IllegalStateException("Process named '" + jobId + "' already running");
    }
    else {
      ProcessHandle handle = startProcess(jobId, writerOrReader,
        "-z",
        getZookeeper(),
        "-p",
        Platform.instance.getProjectName(),
        "-e",
        Platform.instance.getProjectEnvironment(),
        "-i", 
        getIndexName());
      handles.put(jobId, handle);
    }
  }
  
  /**
   * start a java process with the given ID and set of arguments.
   * 
   * @param jobId ID of the job to start
   * @param args arguments to start the process with.
   * @return the process's handle
   */
  public ProcessHandle startProcess(String jobId, String... args) {
    ArbitraryJavaStartupConfiguration cfg = new ArbitraryJavaStartupConfiguration();

    cfg.setArguments(Arrays.asList(args));
    cfg.setClassName(AieIndexLauncher.class.getName());
    cfg.setHost("localhost");
    cfg.setProjectName("fakeProject");
    cfg.setEnvironment("fakeEnv");
    cfg.setLogProcessOutput(true);
    cfg.setProfilerInstallDirectory("");
    cfg.getProperties().put("java.library.path", System.getProperty("java.library.path"));
        
    // Set the classpath
    cfg.setClasspath(System.getProperty("java.class.path"));
    
    // Use Process.destroy() to kill
    cfg.setUseProcessDestroy(true);
    cfg.getProperties().put("test.index.dir", System.getProperty("user.dir") + "/target/data");
    
    // Properties from addProperty go in after the defaults above, so they override
    // java.library.path and test.index.dir; bradato.project is set afterwards and always wins.
    for(Map.Entry<String, String> entry : properties.entrySet()) {
      cfg.getProperties().put(entry.getKey(), entry.getValue());
    }
    
    File workingDir = getProjectDirectory(jobId);
    cfg.setProjectDirectory(workingDir.getAbsolutePath());
    cfg.getProperties().put("bradato.project", workingDir.getAbsolutePath());
    try {
      FileUtils.createDirectory(workingDir.getAbsolutePath());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    
    // Needs start() to have run first, since the client is only assigned there.
    return client.startProcess(cfg);
  }

  @Override
  public void close() {
    try {
      if(launcher != null) {
        try {
          launcher.shutdown();
          // Handles are dropped only after launcher shutdown returns.
          handles.clear();
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }        
        launcher = null;
      }
    } finally {
      // The client is cleared even if shutdown throws, so the next start() connects again.
      client = null;
    }
  }
}

package com.bradato.agent;

import com.bradato.agent.client.AgentClient;
import com.bradato.agent.client.AugmentedProcessStatus;
import com.bradato.agent.model.ProcessHandle;
import com.bradato.platform.NodeStartupConfiguration;
import com.bradato.service.Platform;
import com.bradato.util.IOUtils;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Tracks and controls started nodes.
 */
public class NodeControl implements Closeable {
  private final Map<String, ProcessHandle> startedNodes = new HashMap<>();
  private final Map<String, ProcessHandle> stoppedNodes = new HashMap<>();
  private final AgentClient agentClient;
  private final ExecutorService executor = Executors.newCachedThreadPool();

  /**
   * Create a new node control that communicates to the given agent client.
   * 
   * @param agentClient the agent client
   */
  public NodeControl(AgentClient agentClient) {
    this.agentClient = agentClient;
  }

  /**
   * Starts the specified node.
   * 
   * @param nodeCfg the configuration for the node
   * @return a future for the startup result
   * @throws RuntimeException when the node has already been started and is still running
   */
  public synchronized Future<NodeStartupResult> start(NodeStartupConfiguration nodeCfg) {
    // A node whose earlier process is dead may be started again; its old handle is replaced below.
    if (startedNodes.containsKey(nodeCfg.getNode())) {
      ProcessHandle handle = startedNodes.get(nodeCfg.getNode());
      AugmentedProcessStatus<NodeStartupConfiguration> status = agentClient.processStatus(handle,
          new NodeStartupConfiguration());
      if (!status.isDead()) {
        throw new RuntimeException("Node " + nodeCfg.getNode()
            + " has already been started and is still running");
      }
    }

    // register the baseport from the NodeStartupConfiguration for this node
    Platform.instance.setBaseport(nodeCfg.getProjectName(), nodeCfg.getEnvironment(),nodeCfg.getNode(), nodeCfg.getBaseport());
    // The baseport is registered before the process starts.
    ProcessHandle handle = agentClient.startProcess(nodeCfg);

    startedNodes.put(nodeCfg.getNode(), handle);

    // The future completes once the node is initialized or has died, not when it exits.
    return executor.submit(new WaitForStartupOrError(agentClient, handle));
  }

  /**
   * Kill the specified node.
   */
  public synchronized void kill(String nodeName) {
    if (!startedNodes.containsKey(nodeName)) {
      throw new IllegalArgumentException("Invalid node name specified: " + nodeName);
    }
    // Killed nodes are not added to stoppedNodes, so waitForShutdown returns 0 for them.
    agentClient.killProcess(startedNodes.remove(nodeName));
  }
  
  /**
   * Shutdown the specified node.
   */
  public synchronized void shutdown(String nodeName) {
    if (!startedNodes.containsKey(nodeName)) {
      throw new IllegalArgumentException("Invalid node name specified: " + nodeName);
    }
    synchronized (this) {
      ProcessHandle ph = startedNodes.remove(nodeName);
      agentClient.shutdownProcess(ph, true);
      // Keeps the handle so waitForShutdown can poll for the exit code.
      stoppedNodes.put(nodeName, ph);
    }
  }
  
  /**
   * Wait for the node to shutdown.  If the node hasn't been shutdown this just returns 0.
   * @param nodeName the node to wait on
   * @return the exit code of the node
   * @throws Exception if there is an error
   */
  @com.bradato.util.SuppressWarnings(value = "SWL", justification = "by design")
  public synchronized int waitForShutdown(String nodeName) throws Exception {
    // The whole wait runs inside this object's monitor, so every other call on this NodeControl
    // blocks until the node is dead.
    ProcessHandle ph = null;
    synchronized (this) {
      ph = stoppedNodes.get(nodeName);
    }

    int res = 0;
    if (ph != null) {
      NodeStartupConfiguration cfg = new NodeStartupConfiguration();
      AugmentedProcessStatus<NodeStartupConfiguration> status;
      while (!(status = agentClient.processStatus(ph, cfg)).isDead()) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException iex) {
          // On interrupt the last status read is used as is.
          break;
        }
      }
      
      if (status.getStartupException() != null) {
        throw status.getStartupException();
      }
      
      if (status.wasKilled()) {
        // -1 marks a killed process whether or not it reported an exit code.
        res = -1;
      } else {
        res = status.getExitCode();
      }

      synchronized (this) {
        // Reached only when no startup exception was thrown; otherwise the entry stays in
        // stoppedNodes.
        stoppedNodes.remove(nodeName);
      }
    }
    return res;
  }

  /**
   * Gets a list of all started nodes that haven't been killed yet.
   * 
   * @return the node names that have been started.
   */
  public synchronized Collection<? extends String> getStartedNodes() {
    // This is the live key set, not a copy, so it changes with later starts and kills.
    return startedNodes.keySet();
  }
  
  /**
   * Kill all running nodes.
   */
  public synchronized void killAll() {
    // Iterates over a copy because kill removes entries from startedNodes.
    for (String nd : new ArrayList<>(startedNodes.keySet())) {
      kill(nd);
    }
  }
  
  private static class WaitForStartupOrError implements Callable<NodeStartupResult> {
    private final ProcessHandle handle;
    private final AgentClient client;

    public WaitForStartupOrError(AgentClient client, ProcessHandle handle) {
      this.handle = handle;
      this.client = client;
    }
    
    @Override
    public NodeStartupResult call() throws Exception {
      NodeStartupConfiguration cfg = new NodeStartupConfiguration();
      NodeStartupResult result = new NodeStartupResult();
      AugmentedProcessStatus<NodeStartupConfiguration> status;
      
      // Polls every 500 ms until the process is initialized or dead.
      while (!(status = client.processStatus(handle, cfg)).isDead() && !status.isInitialized()) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException iex) {
          result.setException(iex);
          // An interrupted waiter kills the process it was watching and records the interruption.
          client.killProcess(handle);
          break;
        }
      }
      
      if (status.getStartupException() != null) {
        result.setException(status.getStartupException());
      }
      result.setExitCode(status.getExitCode());
      
      // now read in the node's stderr in case we have error output we want to display
      if (result.getExitCode() != null && status.getStderr() != null && status.getStderr().getPath() != null) {
        try (FileInputStream is = new FileInputStream(status.getStderr().getPath())) {
          result.setStandardError(IOUtils.readAsText(is));
        }
      }
      return result;
    }
  }

  @Override
  public void close() throws IOException {
    // Nodes are killed before the executor is interrupted; shutdownNow also interrupts any waiters
    // still running, which then kill their own processes.
    killAll();
    executor.shutdownNow();
  }
}

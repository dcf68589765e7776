/*
 * Supplies a ConfigurationManager for tests that holds one fixed Configuration, returned both as
 * the current and as the base configuration. Global variables live in an in-memory map: each name
 * is created on first request and cached, so the same name always yields the same object, and
 * listeners are called on the caller's thread whenever the value changes. Locks are plain JDK
 * reentrant locks, and the root Spring context is built on first request and closed by shutdown.
 * Many cluster-level operations throw UnsupportedOperationException.
 */
package com.bradato.admin.api.model.config;

import com.bradato.agent.model.ConfigurationChangeSet;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.CoordinatedCommandQueue;
import com.bradato.global.GlobalStateClient;
import com.bradato.platform.util.BreakableLock;
import com.bradato.platform.util.BreakableLockListener;
import com.bradato.platform.util.BreakableReadWriteLock;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.server.global.GlobalMap;
import com.bradato.sdk.server.global.GlobalMapListener;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.springframework.context.support.GenericApplicationContext;

/**
 * Mock configuration manager backed by a fixed configuration and in-memory state.
 */
public class MockConfigurationManager implements ConfigurationManager {

  private final Configuration cfg;
  
  /** Root context */
  private GenericApplicationContext rootCtx = null;


  /**
   * Stores the given reference as is; null is not checked.
   */
  public MockConfigurationManager(Configuration configuration) {
    cfg = configuration;
  }

  @Override
  public void load(URI... locations) throws BradatoException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void save(Collection<ConfigurationChangeSet<?>> changeSets) throws BradatoException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Configuration getConfiguration() {
    return cfg;
  }

  @Override
  public Configuration getBaseConfiguration() {
    return cfg;
  }

  @Override
  public URI getDynamicConfigurationURI() throws BradatoException {
    return null; // Hopefully no one fetches this during a unit test
  }

  @Override
  public synchronized void shutdown() {
    if (rootCtx != null) {
      rootCtx.close();
    }
    rootCtx = null;
  }

  @Override
  public CoordinatedCommandQueue getCommandQueue() {
    throw new UnsupportedOperationException();
  }

  @Override
  public GlobalStateClient getGlobalStateClient() {
    throw new UnsupportedOperationException();
  }

  /**
   * Locking comes entirely from ReentrantLock, so the name and listener given to createLock play
   * no part.
   */
  private static final class MockLock extends ReentrantLock implements BreakableLock {
    
    
    
  }
  
  private static final class MockReadWriteLock extends ReentrantReadWriteLock implements BreakableReadWriteLock {
    
    
  }
  
  @Override
  public BreakableLock createLock(String name, BreakableLockListener listener) throws BradatoException {
    return new MockLock();
  }
  
  /**
   * Maps each name to its variable; it is created lazily and only touched inside getGV, which
   * serializes access.
   */
  private Map<String,GlobalVariable> globalVariables = null;
  
  /**
   * Returns the cached variable for the name or builds and caches a new one, so calling
   * createGlobalVariable("x") twice gives one shared object whose value is visible through either
   * reference.
   */
  private synchronized GlobalVariable getGV(String name) {
    if (globalVariables == null) {
      globalVariables = new HashMap<>();
    }
    
    if (globalVariables.containsKey(name)) {
      return globalVariables.get(name);
    }
    
    GlobalVariable retGV = new GlobalVariable() {
      private final List<VariableListener> listeners = new ArrayList<>();
      
      @Override
      public void close() throws IOException {
        // no op
      }
      
      // Starts out null, so getCurrentValue returns null until the first set.
      AtomicReference<String> ref = new AtomicReference<>();
      
      @Override
      public synchronized void set(String value) throws BradatoException {
        ref.set(value);
        tellHerAboutIt(value);
        
      }
      
      @Override
      public synchronized void listen(VariableListener listener) throws BradatoException {
        listeners.add(listener);
        
      }
      
      @Override
      public String getCurrentValue() throws BradatoException {
        return ref.get();
      }
      
      @Override
      public synchronized boolean compareAndSet(String expectedValue, String newValue) throws BradatoException {
        boolean ret = Objects.equals(expectedValue, ref.get()) && ref.compareAndSet(ref.get(), newValue);
        if (ret) {
          tellHerAboutIt(newValue);
        }
        return ret;
      }

      // Runs each listener in registration order on the calling thread, while that thread holds
      // the variable's monitor.
      private void tellHerAboutIt(String val) {
        for (VariableListener l: listeners) {
          l.changed(val);
        }
      }
    };
    globalVariables.put(name, retGV);
    return retGV;
  }
  
  @Override
  public GlobalVariable createGlobalVariable(String name) throws BradatoException {
    return getGV(name);
  }

  @Override
  public GlobalMap createGlobalMap(String name) throws BradatoException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Closeable addGlobalMapListener(String name, GlobalMapListener view) throws BradatoException {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getLastUpdate() throws BradatoException {
    throw new UnsupportedOperationException();
  }

  @Override
  public GlobalMembership createGlobalMembership() throws BradatoException {
    throw new UnsupportedOperationException();
  }

  @Override
  public MasterEngineElection createMasterElection(String electionName) throws BradatoException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setConfigurationBreakableLockListener(BreakableLockListener listener) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void lockConfiguration() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void lockConfiguration(long timeout, TimeUnit units) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void unlockConfiguration() {
    throw new UnsupportedOperationException();
  }

  @Override
  public GlobalVariable createEphemeralGlobalVariable(String name) throws BradatoException {
    // Shares the same map under a suffixed name, so "lock" becomes "lock-ephemeral" and
    // createGlobalVariable("lock-ephemeral") returns the same object.
    return createGlobalVariable(name + "-ephemeral");
  }

  @Override
  public BreakableReadWriteLock createReadWriteLock(String name, BreakableLockListener listener) throws BradatoException {
    return new MockReadWriteLock();
  }

  @Override
  public synchronized GenericApplicationContext getRootContext(Map<String, Object> singletons) {
    if (rootCtx == null) {
      rootCtx = ConfigurationManagerUtils.createRootContext(this, singletons);
    }
    return rootCtx;
  }
}

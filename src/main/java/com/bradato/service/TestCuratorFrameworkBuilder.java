package com.bradato.service;

import com.bradato.junit.rules.CleanupHooksRule;
import com.bradato.platform.util.ReflectionUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.util.BradatoLogger;

import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;

/**
 * CuratorFrameworkBuilder that is used by tests. Supports
 * client based services and mocks. 
 *
 */
public class TestCuratorFrameworkBuilder implements CuratorFrameworkBuilder {
  
  public final static String mockPrefix = "clientbased.mock.";
    
  private static ConcurrentHashMap<Class<?>,Object> mockApis = new ConcurrentHashMap<>();
  /**
   * Static, so the cleanup hook is registered once for all builders. It locks the builder instance
   * that registered it.
   */
  private static volatile boolean registeredHooks = false;
  
  private ZookeeperCuratorFrameworkBuilder zbuilder = new ZookeeperCuratorFrameworkBuilder();
  
  private static ConcurrentHashMap<String, Object> mockBlacklist = new ConcurrentHashMap<>();
  
  public synchronized CuratorFramework curator(String connectionString) {
    try {
      // A configured connection is preferred. The shared TestingServer is used only when none is
      // found.
      String zoohost = CuratorHelper.getConnectionInfo(false);
      if (zoohost == null) {
        // Fall back to the shared testing Zookeeper server
        zoohost = TestingConfigServer.instance().getConnectString();
      }
      
      BradatoLogger.getLogger(TestCuratorFrameworkBuilder.class).info("TEST TEST TEST - Test Service Discovery is enabled: %s", zoohost);
      
      CuratorFramework res = zbuilder.curator(zoohost);
      
      if (!registeredHooks) {
        // After each test, clears AIE_ZOOKEEPER, both mock maps and CuratorHelper, so
        // registrations do not leak between tests.
        CleanupHooksRule.registerAfterHook(
            new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                synchronized(TestCuratorFrameworkBuilder.this) {
                  System.clearProperty("AIE_ZOOKEEPER");
                  mockApis.clear();
                  mockBlacklist.clear();
                  CuratorHelper.reset(true, null, null, null, null);
                  BradatoLogger.getLogger(TestCuratorFrameworkBuilder.class).info("TEST TEST TEST - Test Service Discovery RESET");
                }
                return null;
              }
            }
        );
        registeredHooks = true;
      }
      
      return res;
      
    } catch (Exception ex) {
      // Any failure here is rethrown unchecked, because curator() declares no checked exceptions.
      throw new RuntimeException("Could not start testing Zookeeper server", ex);  
    }
    
  }

  /**
   * Per thread, so each implementation is logged once per thread, not on every lookup.
   */
  private ThreadLocal<HashSet<String>> mockWarnings = new ThreadLocal<HashSet<String>>() {
    @Override
    protected HashSet<String> initialValue() {
      return new HashSet<String>();
    }
  };
  
  private <T> Class<?> lookupClientBased(Class<T> clazz) {
    Class<?> res = zbuilder.lookupClientBasedService(clazz);
    
    if (res != null) {
      return res;
    }
    
    // A name already in lastRegistration with no client-based result returns null, so the
    // interface search below cannot override it.
    if (ServiceFactory.lastRegistration.containsKey(clazz.getName())) {
      return null;
    }
    
    //Next up, check if any superobjects are registered.  This is used for the Mock stuff
    for (Class<?> superClazz : clazz.getInterfaces()) {
      Class<?> superObj = lookupClientBased(superClazz);
      // Only an implementation assignable to clazz is accepted. An implementation of just a
      // superinterface does not count.
      if (superObj != null && clazz.isAssignableFrom(superObj)) {
        //We have a client based service registered on an interface that clazz implements
        //ServiceFactory's interceptor will force it to be a client based service.
        res = superObj;
        break;
      }
    }
    
    if (res != null) {
      // Log each implementation only once per thread
      String name = res.toString();
      if (mockWarnings.get().add(name)) {
        BradatoLogger.getLogger(TestCuratorFrameworkBuilder.class).info("Using %s for API %s", name, clazz);
      }
    }
    
    return res;
  }
  
  private String lookupMockImplementation(Class<?> clazz) {
    String res = zbuilder.lookupClass(mockPrefix, clazz);
    // Blacklisted names are passed over, and the search goes on through the interfaces.
    if (res != null && !mockBlacklist.containsKey(res)) {
      return res;
    }

    for (Class<?> superClazz : clazz.getInterfaces()) {
      String superImplName = lookupMockImplementation(superClazz);
      //We have a mock service registered on an interface that clazz implements
      // now check if it's truly a super type of clazz
      // If can load the class as the mock of clazz.
      //See if we can actually load the class cast it to superClazz then the super impl name is clazz.
      if (superImplName != null) {
        try {
          ReflectionUtils.forName(superImplName, clazz);
          return superImplName;
        } catch (BradatoException ex) {
          // Must not be assignable to clazz: try the next interface
          continue;
        }
      }
    }
  
    return null;
  }

  public <T> Class<?> lookupClientBasedService(Class<T> clazz) {
    //Now do the look up for client business service
    Class<?> res = lookupClientBased(clazz);
    if (res != null) {
      return res;
    }
    
    String className = lookupMockImplementation(clazz);
    if (className == null) {
      return null;
    }
    
    try {
      // A mock name that cannot be loaded yields null instead of an exception.
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }
  
  
  public void setProperties(Properties props) {
    zbuilder.setProperties(props);
  }
  
  public boolean allowProjectlessServices() {
    return true;
  }
  
  /**
   * Add a blacklisted service that cannot be used as a mock for the
   * client based product.
   * Warning: The class that is being removed should really not be used
   * anymore.
   * 
   * The blacklist is cleared by the registered cleanup hook.
   */
  public static void removeMock(Class<?> mockClass) {
    // Keyed by class name, so every class with that name is blocked until the hook clears the
    // blacklist.
    mockBlacklist.put(mockClass.getName(), new Object());
  }
}

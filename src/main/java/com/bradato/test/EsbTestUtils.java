package com.bradato.test;

import com.bradato.app.config.modules.Modules;
import com.bradato.bus.PsbProperties;
import com.bradato.bus.Resources;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.service.Platform;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.ComparisonFailure;

/**
 * Utility methods for test cases.
 * <p>
 * The methods generally divide into two primary categories. One set of methods exists to help test
 * cases locate files that relate to the test case that are stored in the <code>test</code> 
 * directory in the project. The other set of methods helps reset configuration so that test cases 
 * don't clobber one another. Finally, one commonly-used method initializes the Platform to run in
 * "test" mode.
 * <p>
 * The methods to locate test files operate based on a simple policy: the directory structure under
 * 'test' follows the package structure of the project. For example, a test case called AbcTest in
 * the package com.acme.tests may have supporting files in test/com/acme/tests/. A config resource
 * with the requested name takes precedence over a file in the 'test' directory.
 */
public class EsbTestUtils extends KernelTestUtils {
    private static final String LOCAL_NODE = "local";
    
    private static final String DEFAULT_LOG4J_XML = "log4j-node.xml";

    static final String PROP_OLD_LOG_LEVEL = "_old.log.level";
    static final String PROP_OLD_PROJECT_DIR = "_old.project.dir";
    static HashMap<String, String> oldPropValues = new HashMap<String, String>();
    static HashMap<String, Level> oldLogLevels = new HashMap<String, Level>();
    /**
     * Marks names that had no value before setProperty. resetProperties compares against this
     * instance by reference to decide whether to clear the name or restore it.
     */
    static final String noValue = "";

    /** The local hadoop directory used when testing on Windows. */
    private static final String HADOOP_TEST_HOME = "target/cache/hadoop";

    private static final String JAVA_LIBRARY_PATH = "java.library.path";

    /**
     * Hackish method that attempts to locate the directory corresponding to the context in 
     * which a routine like getTestFilename is being called.
     *  
     * @return Directory corresponding to the test cases of the caller, if any.
     * @see getTestFilename
     */
    public static String findCallersDirectory() {
        // Throwing and catching an exception is used only to obtain the current stack trace.
        try {
            // Create a fake exception that will allow us to search the stack
            throw new Exception("start");
        } catch (Exception e) {
            // Now use that exception to find the the first caller which is *not* the test utility class.
            
            // If the test calls an instance of this method, we need to skip that method, too.
            // It may also be called by some other routine that we need to skip. 
            String clazz = null;
            for (StackTraceElement el : e.getStackTrace()) {
                
                // Retrieve the name and, if it doesn't match the list, we're in the right spot
                clazz = el.getClassName();
                // Every class whose name contains "TestUtils" is skipped, subclasses and helpers
                // included. If every frame matches, the last frame's class is used.
                if (!clazz.contains("TestUtils")) {
                    break;
                }
            }
            
            // Something very wrong is probably going on.
            if (clazz == null) {
                // Only reached when the stack trace is empty.
                return null;
            }
            
            // If the test case lives in the com.bradato.psb.test.component1 package and its name is TestTest, our
            // service could be located in test/com/bradato/psb/test/component1/service.xml. The class' name
            // on the stack would be com/bradato/psb/test/componet1/TestTest. Thus, we can convert all of the
            // dots in the package name into slashes and we have the full filename (sans extension).
            
            // First, however, strip out the name of the class 
            String sep = System.getProperty("file.separator");
            // Example: com.acme.tests.AbcTest gives <user.dir>/test/com/acme/tests/, with the
            // class name dropped and a trailing separator so a file name can be appended.
            String parts[] = clazz.split("\\.");
            
            // Reconstruct the package name, albeit without the class name at the end
            StringBuilder sb = new StringBuilder(System.getProperty("user.dir"));
            sb.append(sep);
            sb.append("test");
            for (int i=0; i < parts.length -1; i++) {
                sb.append(sep + parts[i]);
            }

            // Append the name of the local file
            sb.append(sep);
            return sb.toString();
        }
    }

    /**
     * Generates a path to that points to the file with the specified name but in the test directory,
     * corresponding to the correct sub-directory associated with the provided test class.
     * <p>If a config resource with the given name exists, its URI is returned instead.
     *
     * @param testClass The class of the test needing a file.
     * @param name The name of the file.
     * @return The path to the file.
     */
    public static URI getTestUri(final Class<?> testClass, final String name) {
    	// Look first for a matching config resource
    	try {
	    	// A config resource with this name takes precedence over a file under the test
	    	// directory.
	    	final URI uri = Resources.getConfigResourceUri(name);
	    	if ( uri != null ) {
	    		return uri;
	    	}
		} catch (BradatoException e1) {
			throw new BradatoRuntimeException(e1);
		}
        
        File path = new File(System.getProperty("user.dir"));
        path = new File(path, "test");
        String pkg = testClass.getPackage().getName();
        // Turns each package segment into a nested directory; com.acme.tests becomes
        // test/com/acme/tests/<name>.
        for(int index = pkg.indexOf('.'); index != -1; index = pkg.indexOf('.')) {
        	path = new File(path, pkg.substring(0, index));
        	pkg = pkg.substring(index + 1);
        }
        path = new File(path, pkg);
        return new File(path, name).toURI();
    }

    /**
     * Short-hand method that formats the URI for a test into a string.
     * @see #getTestUri
     */
    public static String getTestFilename(final Class<?> testClass, final String name) {
        return getTestUri(testClass, name).toString();
    }

    /**
     * Generates a path to that points to the file with the specified name but in the test directory,
     * corresponding to the correct sub-directory based on the context of the caller, a test case.
     * <p>If a config resource with the given name exists, its URI is returned instead.
     */
    public static URI getTestUri(final String name) {
    	URI uri;
		try {
			uri = Resources.getConfigResourceUri(name);
		} catch (BradatoException e1) {
			throw new BradatoRuntimeException(e1);
		}
        if ( uri != null ) {
            return uri;
        }
        
        String callerDir = findCallersDirectory();
        // Without a caller directory, the name is resolved on its own.
        if (callerDir == null) {
            // This may be valid if the method is called from a thread outside of a test case.
            return IOUtils.toUri(name);
            
        } else {
            return IOUtils.toUri(callerDir + name);
        }
    }

    /**
     * Short-hand method that formats the URI for a test into a string.
     * @see #getTestUri
     */
    public static String getTestFilename(final String name) {
        return getTestUri(name).toString();
    }
    
	/**
	 * Short-hand method that generates a test filename suitable for use as a path.
	 * @see #getTestUri
	 */
	public static String getTestFilepath(final String name) {
		return getTestUri(name).getPath();
	}


    
    public static void assertContains(String subString, String string) {
        if(!string.contains(subString)) {
            // Reports the expected substring and the full string as the two sides of the
            // comparison.
            throw new ComparisonFailure("Expected '" + subString + "' to be found within full string", subString, string);
        }
    }

    /**
     * Sleeps for a small amount of time (currently about 10ms).
     */
    public static final void smallSleep() {
        try {
            // Interruption is swallowed, and the thread's interrupt status is not restored.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // ignored
        }
    }


    /**
      * Sets a property for a test and saves the old value.
      * @param name The test property name.
      * @param value The test property value.
      */
     public static void setProperty(final String name,  final String value) {
     	 // Only the first prior value is saved, so repeated calls for one name still restore the
     	 // value from before the first call.
     	 String priorValue = oldPropValues.get(name);
         if (priorValue == null) {
             priorValue = PsbProperties.getProperty(name);
             if (priorValue == null) {
         	    priorValue = noValue;
             }
             oldPropValues.put(name, priorValue);
             // Save a copy with the Bradato prepended
             if (!name.startsWith("bradato.")) {
            	 // The prefixed key gets the same prior value, so resetProperties also restores or
            	 // clears "bradato." + name with it.
            	 oldPropValues.put("bradato." + name, priorValue);
             }
         }
         // A null value clears the property; the saved prior value is still restored on reset.
         if (value == null) {
         	 PsbProperties.clearProperty(name);
         
         } else {
        	 PsbProperties.setProperty(name, value); 
         }    	    	
     }

    /**
     * Sets the log level for a specific logger.
     * @param name Name of the logger
     * @param level New log level for that logger
     */
    public static void setLogLevel(final String name, final Level level) {
        Logger logger = Logger.getLogger(name);
        Level oldLevel = logger.getEffectiveLevel();
        // putIfAbsent keeps the level from before the first change. The effective level is saved,
        // so a logger that only inherited its level gets an explicit one on reset.
        oldLogLevels.putIfAbsent(name, oldLevel);
        logger.setLevel(level);
    }
    
    /**
     * Sets the provided class' log level to TRACE, saving away the previous value.
     * @param clazz Test class
     */
    public static void setLogTracing(final Class<?> clazz) {
    	setLogLevel(clazz.getName(), Level.TRACE);
    }

    /**
     * Sets the provided class' log level to DEBUG, saving away the previous value.
     * @param clazz Test class
     */
    public static void setLogDebugging(final Class<?> clazz) {
    	setLogLevel(clazz.getName(), Level.DEBUG);
    }
    

    /**
     * Resets all of the properties that have been changed by {@link setProperty}
     * since the start of the test.
     */
    public static void resetProperties() {
        Iterator<Map.Entry<String, String>> iter = oldPropValues.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            // Reference comparison: only the noValue marker means the property was unset, and such
            // entries are cleared rather than set.
            if(entry.getValue() == noValue) {
                PsbProperties.clearProperty(entry.getKey());

            } else {
                PsbProperties.setProperty(entry.getKey(), entry.getValue());

            }
        }

    	oldPropValues.clear();
    }
    
    /**
     * Resets all of the property logging levels that have been changed by {@link setLogLevel}
     * since the start of the test.
     */
    public static void resetLogLevels() {
        Iterator<Map.Entry<String, Level>> iter = oldLogLevels.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Level> entry = iter.next();
            Logger.getLogger(entry.getKey()).setLevel(entry.getValue());
        }
    	oldLogLevels.clear();
    }
    
    /**
     * Gets a set containing the names of all of the loggers whose level has been
     * changed by {@link setLogLevel} since the start of the test.
     * @see resetLogLevels
     */
    public static Set<String> getLoggedClasses() {
    	// A live view of the saved levels, emptied by resetLogLevels.
    	return oldLogLevels.keySet();
    }

    /**
     * Undoes some of the environmental changes made by initializeEnvironment
     */
    public static final void resetEnvironment() {
    	final String oldProj = PsbProperties.getProperty(PROP_OLD_PROJECT_DIR);
    	if (oldProj != null) {
            Resources.setProject(oldProj);
    	}
    	PsbProperties.clearProperty(PROP_OLD_PROJECT_DIR);

    	// Falls back to INFO when no prior log level was recorded.
    	PsbProperties.setProperty("log.level", PsbProperties.getProperty(PROP_OLD_LOG_LEVEL, "INFO"));
    	PsbProperties.clearProperty(PROP_OLD_LOG_LEVEL);
    }

    /**
     * Removes all of the changes made to system-level configuration properties
     * by calls to {@link setProperty} or {@link initializeEnvironment}.
     */
    public synchronized static void resetAll() {
        // Must run before resetProperties. It reads the PROP_OLD_* values, which were stored
        // through setProperty and would otherwise already be restored to their prior state.
        resetEnvironment();
        resetProperties();
        resetLogLevels();

        // Clear the component name so logging is reset. Also set the Platform node
        // name back to 'local'
        BradatoLogger.getComponentNameHandle().set(null);
        Platform.instance.setNodeName(LOCAL_NODE);
        
        // Print blank lines to separate test output
        System.err.println();
        System.out.println();

    }


    /**
     * Initializes the environment for a test, using the current directory as project and log
     * directory, the current log level and the default log4j configuration.
     * @return true if the environment was initialized or a real Bradato start was detected,
     * 		false on error
     * @see #initializeEnvironment(String, String, String, String)
     */
    public static boolean initializeEnvironment() {
        return initializeEnvironment(DEFAULT_LOG4J_XML);
    }


    /**
     * Initializes the environment for a test, using the current directory as project and log
     * directory and the current log level.
     * @param log4jConfigFile The name of the configuration file to use for logging.
     * @return true if the environment was initialized or a real Bradato start was detected,
     * 		false on error
     * @see #initializeEnvironment(String, String, String, String)
     */
    public static boolean initializeEnvironment(String log4jConfigFile) {
        final String projectDir = PsbProperties.getProperty("user.dir");
        final String logLevel = PsbProperties.getProperty("log.level", "INFO");
        return initializeEnvironment(projectDir, projectDir, logLevel, log4jConfigFile);
    }

    /**
     * Initializes the environment for a test, using the caller's test directory as project
     * directory. If that directory cannot be determined, {@link #initializeEnvironment()} is used.
     * @return true if the environment was initialized or a real Bradato start was detected,
     * 		false on error
     * @see #initializeEnvironment(String, String, String, String)
     * @see #findCallersDirectory()
     */
    public static boolean initializeEnvironmentToTestDirectory() {
        final String projectDir = findCallersDirectory();
        if (projectDir == null) {
            return initializeEnvironment();
        }

        final String logLevel = PsbProperties.getProperty("log.level", "INFO");
        return initializeEnvironment(projectDir, PsbProperties.getProperty("user.dir"), logLevel, DEFAULT_LOG4J_XML);
    }

    /**
     * Initializes the environment for a test, using the project directory as log directory
     * and the default log4j configuration.
     * @param projectDir Root directory for the project being tested
     * @param logLevel Value for the log level, use most commonly to increase the log level to DEBUG
     * @return true if the environment was initialized or a real Bradato start was detected,
     * 		false on error
     * @see #initializeEnvironment(String, String, String, String)
     */
    public static boolean initializeEnvironment(String projectDir, String logLevel) {
    	return initializeEnvironment(projectDir, projectDir, logLevel, DEFAULT_LOG4J_XML);
    }

    /**
     * Initializes the environment for a test, using the default log4j configuration.
     * @param projectDir Root directory for the project being tested
     * @param logDir Directory where log files will be created.
     * @param logLevel Value for the log level, use most commonly to increase the log level to DEBUG
     * @return true if the environment was initialized or a real Bradato start was detected,
     * 		false on error
     * @see #initializeEnvironment(String, String, String, String)
     */
    public static boolean initializeEnvironment(String projectDir, String logDir, String logLevel) {
    	return initializeEnvironment(projectDir, logDir, logLevel, DEFAULT_LOG4J_XML);
    
    }
    
	/**
	 * Refreshes the log4j configuration using the default log4j-node.xml.
	* @see KernelTestUtils#initializeLogging(String, String, String)
	 */
	public static void initializeLogging() {
		KernelTestUtils.initializeLogging(PsbProperties.getProperty("user.dir"), "bradato.log.directory", DEFAULT_LOG4J_XML);
	}

    /**
     * Sets system properties and initializes components so that tests can be run without
     * requiring a build. The following steps are performed:
     * <ol>
     * <li>bradato.home is set to the app directory of the trunk,</li>
     * <li>The provided directory is set as the new project directory,</li>
     * <li>Properties are read from bradato.properties, if it is on the classpath,</li>
     * <li>Logging is initialized,</li>
     * <li>The Platform is set to run on the local node,</li>
     * <li>On Windows, the local hadoop libraries are added to the library path.</li>
     * </ol>
     * Nothing is done if the call happens during a real Bradato start.
     * The changed properties can be restored with {@link #resetAll()}.
     * @param projectDir Root directory for the project being tested
     * @param logDir Directory where log files will be created.
     * @param logLevel Value for the log level, use most commonly to increase the log level to DEBUG.
     * 		If null, the log level is left unchanged.
     * @param log4jConfigFile The name of the configuration file to use for logging.
     * @return true if the environment was initialized or a real Bradato start was detected,
     * 		false on error
     */
    public static boolean initializeEnvironment(String projectDir, String logDir, String logLevel, String log4jConfigFile) {
    	
    	// Detect if we're in a real Bradato node. If so, don't do anything.
        StackTraceElement[] stack = new Exception().getStackTrace();
        // The bottom frame is the entry point of the current thread, so the check matches only on
        // the launcher's main thread.
        StackTraceElement ste = stack[stack.length - 1];
        if (ste.getClassName().contains("AieNodeLauncher") && ste.getMethodName().equals("main")) {
            System.err.println("Ignoring initializeEnvironment call because this is a real Bradato start");
            return true;
        }

    	try {
	        // Point bradato.home at the app directory of the trunk
            System.setProperty("bradato.home", new File(KernelTestUtils.getTrunkDirectory(), "app").getAbsolutePath());

            // Recorded through setProperty so resetEnvironment can restore them. They must be read
            // before the project and log level change below.
            setProperty(PROP_OLD_PROJECT_DIR, Resources.getProject());
            setProperty(PROP_OLD_LOG_LEVEL, PsbProperties.getProperty("log.level", "INFO"));
            
            // Use the provided project directory
            Resources.setProject(projectDir);
            Platform.instance.setProjectName("test");
            
            // Read the bradato.properties file
            URI propUri = Resources.getConfigResourceUri("bradato.properties");
            if (propUri == null) {
                System.err.println("WARN: bradato.properties not on classpath");
            } else {
                PsbProperties.readProperties(propUri);
            }
            
            final File logdir = KernelTestUtils.initializeLogging(logDir, "bradato.log.directory", log4jConfigFile);
            // Record the log directory actually used
            setProperty("bradato.log.directory", logdir.getAbsolutePath());
            
            // Non-default log4j configurations get a console appender added
            if (!log4jConfigFile.equals(DEFAULT_LOG4J_XML)) {
                final ConsoleAppender console = new ConsoleAppender();
                final String PATTERN = "%d %-5p %c{1} - %m%n";
                console.setLayout(new PatternLayout(PATTERN));
                console.setThreshold(Level.TRACE);
                console.setTarget("System.out");
                console.setFollow(true);
                console.activateOptions();
                Logger.getRootLogger().addAppender(console);
            }
            
            // A null level leaves log.level unchanged. It is set directly rather than through
            // setProperty, and resetEnvironment restores it from PROP_OLD_LOG_LEVEL.
            if (logLevel != null) {
                PsbProperties.setProperty("log.level", logLevel);
            }
            
            // Set the node name of the Platform to "local"
            Platform.instance.setNodeName(LOCAL_NODE);

            Modules.getInstalledModules();
            
            // Add the local hadoop libraries to the path when running on Windows
            addHadoopPath();
            
            // On IOException or BradatoException the method prints the trace and returns false.
            // Properties already changed stay changed until resetAll.
            return true;
            
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BradatoException e) {
            e.printStackTrace();
        }
        
    	return false;
    }
    
    /**
     * On Windows, add the testing, local hadoop directory to the system properties for java.library.path.
     * This will be needed for running anything that requires hadoop, if unit testing on windows.
     */
	public static void addHadoopPath() {
        // Add to the system path 
        if ( "windows".equals(IOUtils.getOSFamily())  ) {
            System.setProperty("hadoop.home.dir", new File(HADOOP_TEST_HOME).getAbsolutePath());
    		addDynamicLibPath(FilenameUtils.normalize(HADOOP_TEST_HOME + "/bin"));
		}
	}

	/**
	 * Adds a directory to the java library path, unless it is already part of it.<br><br>
	 * To make the change take effect, the class loader's cache of the library path, called sys_paths,
	 * is cleared so that the next time a library is loaded, it will re-read the java.library.path property.
	 * If that is not possible, the old value of java.library.path is restored and a RuntimeException is thrown.
	 * @param directory The directory to be added to java.library.path. It should be OS specific for the syntax
	 * to include it in the path; it is normalized before being added to java.library.path.
	 */
    public static void addDynamicLibPath(String directory) {
	    String current = System.getProperty(JAVA_LIBRARY_PATH);
	    String lclSeparator = System.getProperty("path.separator");  // same as File.pathSeparator
	    // check if the path is already there so this method can be called more than once safely.
	    String[] paths = current.split(lclSeparator);
	    for (String path : paths) {
	        // Repeated calls with the same directory return here without changing the property
	        // again.
	        if (path.equals(directory)) {
	            return;
	        }
	    }
	    // The library path wasn't part of the property, add it.
	    System.setProperty(JAVA_LIBRARY_PATH, FilenameUtils.normalize(directory) + lclSeparator + current);
	    // Reset the cached library paths so that they are recalculated.
	    try {
	        // The class loader caches the parsed library path in sys_paths; setting it to null
	        // makes it re-read java.library.path on the next library load. On JVMs without that
	        // field, the catch restores the old property.
	        final Field sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
	        sysPathsField.setAccessible(true);
	        sysPathsField.set(null, null);
	    } catch (IllegalAccessException |NoSuchFieldException|SecurityException ex) {
	        // But if it doesn't work, restore the old value.
	        System.setProperty(JAVA_LIBRARY_PATH, current);
	        throw new RuntimeException("Could not modify " + JAVA_LIBRARY_PATH +" dynamically, did not add directory " + directory, ex);
	    }
	}
	
    /**
     * Escapes the regular expression special characters in the provided string
     * so that it is matched literally.
     * @param text String to be escaped.
     * @param addAnyMatch If true, the output will have '.*' added to the
     * 		beginning and '(?s).*' added to the end.
     */
    public static String escapeRegex(final String text, boolean addAnyMatch) {
        final char[] special = "[]\\()?+*.{}|^$".toCharArray();
        
        final StringBuilder sb = new StringBuilder();
        if (addAnyMatch) {
            sb.append(".*");
        }
        for (int i=0; i < text.length(); i++) {
            char t = text.charAt(i);
            for (char c : special) {
                if (t == c) {
                    sb.append("\\");
                    break;
                }
            }
            sb.append(t);
        }
        if (addAnyMatch) {
            // The inline (?s) applies only from this point on, so the trailing .* crosses line
            // breaks and the leading .* does not. Example: "a.b" becomes ".*a\.b(?s).*".
            sb.append("(?s).*");
        }
        return sb.toString();
    }
}

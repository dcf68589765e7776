package com.bradato.test;

import com.bradato.util.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import junit.framework.Assert;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Test helpers for locating the trunk directory, creating test output
 * directories, configuring logging and comparing arrays.
 *
 */
public class KernelTestUtils {
  private static final String CYGDRIVE = "/cygdrive/";
  private static final String BRADATO_TRUNK = "BRADATO_TRUNK";
  private static final String AIE_TRUNK = "AIE_TRUNK";

  private static final String[] trunkFiles = {"app", "modules", "core", "common", "build-imports.xml"};
  private static final FilenameFilter trunkFilesFilter = new NameFileFilter(trunkFiles);

  /**
   * Returns whether or not the given File is an bradato trunk dir
   * (by confirming that it contains all the files in trunkFiles)
   * @param path
   * @return
   */
  private static boolean isTrunkDir(File path){
    // NameFileFilter matches exact names. Names within one directory are unique, so a count equal
    // to trunkFiles.length means all five entries are present. listFiles returns null when path is
    // not a directory.
    File[] files = path.listFiles(trunkFilesFilter);
    if (files != null && files.length==trunkFiles.length)
      return true;

    return false;
  }

  /**
   * Returns the File referencing the AIE_TRUNK environment variable.
   * If that env var is not set, tries to use the BRADATO_TRUNK env var.
   * If neither are not set, returns user.dir
   * @return the environment Trunk.
   */
  public static File getEnvironmentTrunk() {

    // AIE_TRUNK wins over BRADATO_TRUNK when both are set.
    String trunkProp = System.getenv(AIE_TRUNK);
    if (trunkProp == null) {
      trunkProp = System.getenv(BRADATO_TRUNK);
    }

    if (trunkProp != null) {
      // convert cygwin paths (/cygdrive/x/...) to x:/...
      if (trunkProp.startsWith(CYGDRIVE)) {
        // Strips the prefix and turns the first slash after the drive letter into ":/", e.g.
        // "/cygdrive/c/work/trunk" becomes "c:/work/trunk".
        trunkProp = trunkProp.substring(CYGDRIVE.length()).replaceFirst("/", ":/");
      }
      return new File(trunkProp).getAbsoluteFile();
    } else {
      // Falls back to the JVM working directory.
      return new File(System.getProperty("user.dir"));
    }
  }

  /**
   * Locate the trunk directory from the environment trunk dir,
   * or the environment trunk dir itself (if no such location can be determined)
   * @return trunk directory
   */
  public static File getTrunkDirectory() {
    return getTrunkDirectory(getEnvironmentTrunk());
  }

  /**
   * Locate the trunk directory from the given directory,
   * returns the environment trunk dir (if no such location can be determined)
   * @param baseDir base directory (child of trunk)
   * @return trunk directory
   */
  public static File getTrunkDirectory(File baseDir){
    // Walks up from baseDir through its parents. td ends as null if no ancestor holds all the
    // trunk entries.
    File td = baseDir;
    while (td!=null && !isTrunkDir(td)){
      td = td.getParentFile();
      // keep checking up the directory hierachy until
      // we find a directory that "looks like" the trunk
    }

    // Only an explicit AIE_TRUNK makes a failed search an error. With BRADATO_TRUNK alone or
    // neither set, the environment trunk is returned even though it did not pass isTrunkDir.
    if (td==null || !td.exists())
      if(System.getenv(AIE_TRUNK) != null) {
        throw new RuntimeException("Could not locate trunk directory from base dir: " + baseDir);
      } else {
        //if AIE_TRUNK is not explicitly set, fall back to the environment trunk
        return getEnvironmentTrunk();
      }

    return td.getAbsoluteFile();
  }

  public static String getMethodName() {
    Exception e = null;
    try {
      // Throwing and catching yields a stack trace whose frame 0 is this method, so frame 1 is its
      // direct caller.
      throw new Exception("start");
    } catch (Exception ex) {
      e = ex;
    }
    int stackIdx = 1; // the caller
    String clazz = e.getStackTrace()[stackIdx].getClassName();
    // Skips helper frames whose class name contains "TestUtils" or "Abstract", so calls through
    // getTestOutputDirectory or an abstract base test report the concrete test class. If every
    // frame matches, the index runs past the trace and ArrayIndexOutOfBoundsException is thrown.
    while (clazz.indexOf("TestUtils") > -1
        || clazz.indexOf("Abstract") > -1) {
      clazz = e.getStackTrace()[++stackIdx].getClassName();
    }
    String method = e.getStackTrace()[stackIdx].getMethodName();
    System.err.println(clazz + "-" + method);
    // The result has the form "class-method", e.g. "com.x.FooTest-testBar".
    return clazz + "-" + method ;
  }

  /**
   * Creates a new test output directory (if it doesn't exist) based on the
   * current class and method names (with a nanoseconds timestamp suffix,
   * to avoid race conditions with successive unit tests).
   * @return a unique directory for use by the unit test that the calling method is running in.
   * @throws IOException
   */
  public static final File getTestOutputDirectory() throws IOException {
    // The nanoTime suffix makes every call a new directory, resolved relative to the working
    // directory.
    File f = new File("target/surefire/", cleanMethodName(getMethodName()) + "--" + System.nanoTime());
    FileUtils.createDirectory(f);
    return f;
  }

  /**
   * Creates a new test output directory (if it doesn't exist), deleting it if it does exist
   * and the parameter has been set.
   * @param deleteIfExists control deletion in the case where the directory has already been created
   * @return a unique directory for use by the unit test that the calling method is running in.
   * @throws IOException
   * @deprecated use {@link #getTestOutputDirectory()} instead, as this method's
   * functionality (deletion) is not always safe to invoke on a shared directory
   */
  @Deprecated
  public static final File getTestOutputDirectory(boolean deleteIfExists) throws IOException {
    File f = new File("target/surefire/", cleanMethodName(getMethodName()) + "--" + System.nanoTime());
    if (deleteIfExists && f.exists()) {
      FileUtils.forceDelete(f);
    }
    FileUtils.createDirectory(f);
    return f;
  }

  /**
   * Removes angle brackets from names such as "FooTest-<init>", giving "FooTest-init", so the
   * result can serve as a directory name.
   */
  private static final String cleanMethodName(String methodName) {
    if (methodName == null)
      return null;
    if (methodName.startsWith("<") || methodName.endsWith(">"))
      return methodName.replace("<", "").replace(">", "");
    else
      return methodName;
  }

  public static File initializeLogging(String datadir, String propName, String configFilename) {
    File logdir = new File(datadir + "/target/logs");
    // Both properties are set only when propName is given. aie.logfile points at aie-platform.log
    // inside logdir. logdir itself is not created here.
    if (propName != null) {
      System.setProperty(propName, logdir.getAbsolutePath());
      System.setProperty("aie.logfile", FilenameUtils.normalize(logdir + "/aie-platform.log"));
    }

    URL log4jUrl = null;
    try {
      // First attempt to pick up the config file by reading from class-path
      log4jUrl = ClassLoader.getSystemResource(configFilename);
      if (log4jUrl == null) {
        // Second attempt to find the config file; look under "conf"
        File f = new File(datadir + "/conf/" + configFilename);
        if (f.exists()) {
          log4jUrl = f.toURI().toURL();
        }
      }
      if (log4jUrl == null) {
        // Third attempt to find the config file; look under "trunk" (/app/conf)
        System.err.println("WARN: configuring log4j from \"trunk\"/app/conf/" + configFilename);
        log4jUrl = new File(getTrunkDirectory(), "app/conf/" + configFilename).toURI().toURL();
      }
    } catch (MalformedURLException ex) {
      System.err.println("ERROR: could not configure log4j");
      throw new RuntimeException(ex);
    }
    System.err.println("INFO: configuring log4j from " + log4jUrl);
    DOMConfigurator.configure(log4jUrl);
    return logdir;
  }

  /**
   * Compares two <code>long</code> arrays to see whether they are equal.
   * Two <code>long</code> arrays are considered equal
   * if both arrays contain the same number of elements, and all corresponding
   * pairs of elements in the two arrays are equal. In other words,
   * two <code>long</code> arrays are equal if they contain the same
   * elements in the same order.
   *
   * @param expected    The expected <code>longs</code> array.
   * @param actual      The actual <code>long</code> array.
   */
  public static void assertArrayEquals( long[] expected, long[] actual ) {
    // Lengths are compared first, so a size mismatch fails before any element is checked.
    Assert.assertEquals( expected.length, actual.length );

    for ( int i = 0; i < expected.length; i++ ) {
        Assert.assertEquals( "element " + i, expected[i], actual[i] );
    }
  }

  /**
   * Compares two <code>double</code> arrays to see whether they are equal.
   * Two <code>double</code> arrays are considered equal
   * if both arrays contain the same number of elements, and all corresponding
   * pairs of elements in the two arrays are equal. In other words,
   * two <code>double</code> arrays are equal if they contain the same
   * elements in the same order.
   *
   * @param expected    The expected <code>double</code> array.
   * @param actual      The actual <code>double</code> array.
   * @param delta       the allowed tolerance between pairs of elements
   */
  public static void assertArrayEquals( double[] expected, double[] actual, double delta ) {
    Assert.assertEquals( expected.length, actual.length );

    for ( int i = 0; i < expected.length; i++ ) {
        Assert.assertEquals( "element " + i, expected[i], actual[i], delta );
    }
  }

  /**
   * Compares two <code>double</code> arrays to see whether they are equal.
   * Two <code>double</code> arrays are considered equal
   * if both arrays contain the same number of elements, and all corresponding
   * pairs of elements in the two arrays are equal. In other words,
   * two <code>double</code> arrays are equal if they contain the same
   * elements in the same order.
   *
   * @param expected    The expected <code>double</code> array.
   * @param actual      The actual <code>double</code> array.
   */
  public static void assertArrayEquals( double[] expected, double[] actual ) {
    // A delta of 0.0 demands exact element equality.
    assertArrayEquals( expected, actual, 0.0);
  }

}

/*
 * Checks the shared test helpers: per-test output directories, trunk lookup, log4j setup from a
 * configuration file, and the array assertions that report the first differing element. The
 * logging test writes its own configuration under a fresh output directory and then checks the
 * system properties and logger levels the helpers set.
 */
package com.bradato.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.util.ApiTestUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import junit.framework.AssertionFailedError;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assume;
import org.junit.Test;

public class KernelHelpersTest {

  @Test
  public void outputDirectoryIsNewAndNamedAfterTheTest() throws Exception {
    File first = KernelTestUtils.getTestOutputDirectory();
    File second = KernelTestUtils.getTestOutputDirectory();
    assertTrue(first.isDirectory());
    // The path is relative, so output directories live under target/surefire of the directory the
    // tests run in.
    assertEquals(new File("target/surefire"), first.getParentFile());
    // The name is the test class, the test method and "--", followed by a part that differs
    // between calls, as the next assertion requires.
    assertTrue(first.getName(), first.getName().startsWith(KernelHelpersTest.class.getName() + "-outputDirectoryIsNewAndNamedAfterTheTest--"));
    assertNotEquals(first, second);
  }

  @Test
  public void trunkIsTheWorkingDirectoryOutsideATrunk() {
    // Skipped when either trunk variable is set, because then the trunk is taken from the
    // environment rather than the working directory.
    Assume.assumeTrue(System.getenv("AIE_TRUNK") == null && System.getenv("BRADATO_TRUNK") == null);
    assertEquals(new File(System.getProperty("user.dir")), KernelTestUtils.getTrunkDirectory());
  }

  @Test
  public void initializeLoggingReadsTheConfigurationUnderConf() throws Exception {
    File dataDir = KernelTestUtils.getTestOutputDirectory();
    File conf = new File(dataDir, "conf");
    conf.mkdirs();
    String xml = "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
        + "<logger name=\"kernel.helpers.test\"><level value=\"error\"/></logger></log4j:configuration>";
    Files.write(new File(conf, "kernel-helpers-log4j.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));

    // Reads the named file from conf under the data directory, points the given property at
    // dataDir/target/logs and returns that directory.
    File logDir = KernelTestUtils.initializeLogging(dataDir.getPath(), "kernel.helpers.log", "kernel-helpers-log4j.xml");
    assertEquals(new File(dataDir, "target/logs").getAbsolutePath(), System.getProperty("kernel.helpers.log"));
    assertEquals(new File(dataDir, "target/logs"), logDir);
    // The level comes from the written configuration, which proves the file was actually read.
    assertEquals(Level.ERROR, Logger.getLogger("kernel.helpers.test").getLevel());

    // The API helper needs no arguments: it sets "log" to api/target/logs under the working
    // directory and adds a console appender to the root logger.
    ApiTestUtils.initializeLogging();
    assertNotNull(Logger.getRootLogger().getAppender("console"));
    assertEquals(new File("api/target/logs").getAbsolutePath(), System.getProperty("log"));
  }

  @Test
  public void arrayAssertsFailOnADifference() {
    KernelTestUtils.assertArrayEquals(new long[] {1, 2}, new long[] {1, 2});
    // With tolerance 0.1, 1.0 and 1.05 count as equal.
    KernelTestUtils.assertArrayEquals(new double[] {1.0}, new double[] {1.05}, 0.1);
    try {
      KernelTestUtils.assertArrayEquals(new long[] {1, 2}, new long[] {1, 3});
      fail();
    } catch (AssertionFailedError e) {
      // The message names the index of the first difference, here element 1, where 2 and 3 differ.
      assertTrue(e.getMessage(), e.getMessage().startsWith("element 1"));
    }
    try {
      KernelTestUtils.assertArrayEquals(new double[] {1.0}, new double[] {1.0, 2.0});
      fail();
    } catch (AssertionFailedError e) {
      // lengths differ
    }
  }
}

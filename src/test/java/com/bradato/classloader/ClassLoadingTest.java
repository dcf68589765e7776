/*
 * Checks the class loading code from the outside. One test runs the TestAieClassLoader suite
 * through JUnitCore. The other two start AddOnLibraryClassFactory in a separate Java process and
 * judge it only by its exit code and its output. Each call to getTestOutputDirectory gives a new
 * directory, so the add-on directory exists only where a test creates it.
 */
package com.bradato.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.JavaProcess;
import com.bradato.classloader.standalone.AddOnLibraryClassFactory;
import com.bradato.test.KernelTestUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class ClassLoadingTest {

  @Test
  public void testAieClassLoaderPasses() {
    Result result = JUnitCore.runClasses(TestAieClassLoader.class);
    assertTrue(String.valueOf(result.getFailures()), result.wasSuccessful());
    // The suite must succeed and must run exactly 7 tests, so a test skipped or added in it shows
    // up here.
    assertEquals(7, result.getRunCount());
  }

  @Test
  public void addOnFactoryScansTheDatabaseThroughItsDriverJar() throws Exception {
    File dir = KernelTestUtils.getTestOutputDirectory();
    File addOns = new File(dir, "addOns");
    addOns.mkdirs();
    File h2 = null;
    // Takes the H2 driver jar from this JVM's own class path by its file name; if several entries
    // start with "h2-", the last one wins.
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      if (new File(entry).getName().startsWith("h2-")) {
        h2 = new File(entry);
      }
    }
    Files.copy(h2.toPath(), new File(addOns, h2.getName()).toPath());
    // The connection string opens an in-memory database whose INIT step creates table PEOPLE,
    // which the factory's output must then show on a line of its own.
    String props = "jdbcDriver=org.h2.Driver\nconnectionString=jdbc:h2:mem:addons;INIT=CREATE TABLE PEOPLE(ID INT)\n"
        + "principal=hive/localhost@EXAMPLE.COM\n";
    Files.write(new File(dir, "jdbc.properties").toPath(), props.getBytes(StandardCharsets.UTF_8));

    JavaProcess p = JavaProcess.run(dir, new byte[0], new ArrayList<String>(), AddOnLibraryClassFactory.class.getName());
    assertEquals(p.stderr, 0, p.exitCode);
    assertTrue(p.out(), p.out().contains("Using class loader LibDirectoryFirstClassLoader[dfltClName]"));
    assertTrue(p.out(), p.out().contains("\nPEOPLE\n"));
  }

  @Test
  public void addOnFactoryFailsWithoutAnAddOnDirectory() throws Exception {
    // A fresh output directory has no addOns subdirectory, so the factory is expected to stop with
    // IllegalStateException and exit code 1.
    JavaProcess p = JavaProcess.run(KernelTestUtils.getTestOutputDirectory(), new byte[0], new ArrayList<String>(),
        AddOnLibraryClassFactory.class.getName());
    assertEquals(1, p.exitCode);
    assertTrue(p.stderr, p.stderr.contains("java.lang.IllegalStateException: AddOn lib dir"));
  }
}

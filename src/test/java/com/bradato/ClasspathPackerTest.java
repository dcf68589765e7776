/*
 * Checks that ClasspathPacker moves the jar entries of a class path into the Class-Path manifest
 * attribute of one packed jar, and leaves every other entry in the class path.
 */
package com.bradato;

import static org.junit.Assert.assertEquals;

import com.bradato.test.KernelTestUtils;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.junit.Test;

public class ClasspathPackerTest {

  @Test
  public void jarsMoveIntoTheManifestOfThePackedJar() throws Exception {
    File dir = KernelTestUtils.getTestOutputDirectory().getAbsoluteFile();
    String sep = File.pathSeparator;
    File packed = new File(dir, "classpath.jar");
    // The class path mixes jars under the output directory, a class directory, an unexpanded
    // variable, an upper-case suffix, a bare .jar name and a directory name with a space.
    String classpath = new File(dir, "lib/a.jar") + sep + new File(dir, "classes") + sep + "${HOME}/b.jar" + sep
        + new File(dir, "c.JAR") + sep + ".jar" + sep + new File(dir, "my lib/d.jar");
    ClasspathPacker packer = new ClasspathPacker(classpath, dir, packed);

    // Expected result: the directory, the variable entry and .jar stay in their order, and the
    // packed jar's absolute path is added last in place of the three moved jars.
    assertEquals(new File(dir, "classes") + sep + "${HOME}/b.jar" + sep + ".jar" + sep + packed.getAbsolutePath(),
        packer.getModifiedClasspath());
    try (JarFile jar = new JarFile(packed)) {
      Attributes main = jar.getManifest().getMainAttributes();
      // a URL each: a space in a directory name must not split the entry
      assertEquals("lib/a.jar c.JAR my%20lib/d.jar", main.getValue(Attributes.Name.CLASS_PATH).trim());
    }
  }
}

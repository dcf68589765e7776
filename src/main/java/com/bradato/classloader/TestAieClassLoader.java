/*
 * JUnit tests for LibDirectoryFirstClassLoader. Each test builds a loader named "test1" inside
 * try-with-resources, varying the parent loader and the lib directory, then loads TestClass1
 * through it with Class.forName. Because TestClass1.toString appends its defining loader, the
 * tests check which loader defined the class by looking for the loader's simple class name in that
 * string. Other tests read resources through the loaded class's loader, or register Foo as a
 * system class so that the result can be cast to Foo. The lib directory paths are relative, so
 * they resolve against the working directory of the test run.
 */
package com.bradato.classloader;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertFalse;
import static junit.framework.Assert.assertTrue;

import com.bradato.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class TestAieClassLoader {

  /**
   * Fully qualified so that Class.forName can resolve the class through the supplied loader.
   */
  private static final String TestClass1 = "com.bradato.classloader.TestClass1";

  @BeforeClass
  public static void setup() throws IOException {
  }

  @Test
  public void testWithNoLibDir() throws Exception {
    // Passing null as the lib directory still has to produce a class whose loader string names
    // LibDirectoryFirstClassLoader.
    try(LibDirectoryFirstClassLoader cl = new LibDirectoryFirstClassLoader("test1", Thread.currentThread().getContextClassLoader(), null);) {
      Class<?> clazz = Class.forName(TestClass1, true, cl);
      Object obj = clazz.newInstance();
      assertTrue(obj.toString().contains(LibDirectoryFirstClassLoader.class.getSimpleName()));
    }
  }
  
  /**
   * The test passes only if loading TestClass1 without a parent loader throws
   * NoClassDefFoundError.
   */
  @Test(expected=NoClassDefFoundError.class)
  public void testWithNoParent() throws Exception {
    try(LibDirectoryFirstClassLoader cl = new LibDirectoryFirstClassLoader("test1", null, null);) {
      Class.forName(TestClass1, true, cl);
    }
  }
  
  @Test
  public void testWithParentAndLibClassInLib() throws Exception {
    // Uses the lib1 directory, which is also where the resource and jar tests below look.
    try(LibDirectoryFirstClassLoader cl = new LibDirectoryFirstClassLoader("test1", Thread.currentThread().getContextClassLoader(), 
                                                                         new File("test/com/bradato/classloader/lib1"));) {
      Class<?> clazz = Class.forName(TestClass1, true, cl);
      Object obj = clazz.newInstance();
      // Printed to stderr only so the loader can be inspected by eye; the assertion below does the
      // check.
      System.err.println(obj);
      assertTrue(obj.toString().contains(LibDirectoryFirstClassLoader.class.getSimpleName()));
    }
  }

  @Test
  public void testWithParentAndLibClassNotInLib() throws Exception {
    // Same assertion as the lib1 case but with lib2, so the loader must report itself in
    // TestClass1's string for this directory as well.
    try(LibDirectoryFirstClassLoader cl = new LibDirectoryFirstClassLoader("test1", Thread.currentThread().getContextClassLoader(), 
                                                                         new File("test/com/bradato/classloader/lib2"));) {
      Class<?> clazz = Class.forName(TestClass1, true, cl);
      Object obj = clazz.newInstance();
      System.err.println(obj);
      assertTrue(obj.toString().contains(LibDirectoryFirstClassLoader.class.getSimpleName()));
    }
  }

  @Test
  public void testResource() throws Exception {
    try(LibDirectoryFirstClassLoader cl = new LibDirectoryFirstClassLoader("test1", Thread.currentThread().getContextClassLoader(), 
                                                                         new File("test/com/bradato/classloader/lib1"));) {
      Class<?> clazz = Class.forName(TestClass1, true, cl);
      Object obj = clazz.newInstance();
      // The resource is read through the loader that defined TestClass1, and its trimmed text must
      // be "lib1", so the copy under lib1 has to be the one found.
      try (InputStream in = obj.getClass().getClassLoader().getResourceAsStream("com/bradato/classloader/res1.txt");) {
        String s = IOUtils.readAsText(in).trim();
        assertEquals("lib1",s);
      }
    }
  }

  @Test
  public void testResources() throws Exception {
    try(LibDirectoryFirstClassLoader cl = new LibDirectoryFirstClassLoader("test1", Thread.currentThread().getContextClassLoader(), 
                                                                         new File("test/com/bradato/classloader/lib1"));) {
      Class<?> clazz = Class.forName(TestClass1, true, cl);
      Object obj = clazz.newInstance();
      // getResources must return exactly one URL, and that URL must point inside
      // doNotDeleteMe.jar.
      Enumeration<URL> urls = obj.getClass().getClassLoader().getResources("com/bradato/classloader/res1.txt");
      String s = urls.nextElement().toString();
      assertTrue(s.contains("doNotDeleteMe.jar"));
      assertFalse(urls.hasMoreElements());
    }
  }

  @Test
  public void testCommonInterface() throws Exception {
    try(LibDirectoryFirstClassLoader cl = new LibDirectoryFirstClassLoader("test1", Thread.currentThread().getContextClassLoader(), 
                                                                         new File("test/com/bradato/classloader/lib1"));) {
      // Foo is registered as a system class before Class.forName, so the setting is already in
      // effect when TestClass1 and its interface are resolved.
      cl.setSystemClasses(new HashSet<String>(Arrays.asList("com.bradato.classloader.Foo")));
      Class<?> clazz = Class.forName(TestClass1, true, cl);
      Object obj = clazz.newInstance();
      System.err.println(obj);
      assertTrue(obj.toString().contains(LibDirectoryFirstClassLoader.class.getSimpleName()));
      Method doFooMethod = obj.getClass().getMethod("doFoo");
      // The reflective call works whichever loader defined Foo, because it only looks the method
      // up by name.
      assertTrue(((String) doFooMethod.invoke(obj)).equals("MyFooFoo"));
      // This cast succeeds only if the test's Foo and TestClass1's Foo are the same Class object,
      // so it checks the effect of the system-class setting made earlier.
      assertTrue(((Foo) obj).doFoo().equals("MyFooFoo"));
    }
  }
}

package com.bradato.classloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Class loader that searches the jars of a lib directory first, for classes and resources.
 * The classes it finds, in those jars or among the class files of its parent, it defines itself;
 * the JDK's classes and the named system classes come from the parent.
 */
public class LibDirectoryFirstClassLoader extends URLClassLoader {

  private final String name;
  private final ClassLoader parentLoader;
  private Set<String> systemClasses = Collections.emptySet();

  public LibDirectoryFirstClassLoader(String name, ClassLoader parent, File libDir) {
    // the JDK's own classes come from the platform class loader, the rest is searched here
    super(getJarUrls(libDir), ClassLoader.getSystemClassLoader().getParent());
    this.name = name;
    this.parentLoader = parent;
  }

  /**
   * @param systemClasses names of the classes that are always taken from the parent
   */
  public void setSystemClasses(Set<String> systemClasses) {
    this.systemClasses = systemClasses;
  }

  @Override
  protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
    if (parentLoader != null && systemClasses.contains(className)) {
      return parentLoader.loadClass(className);
    }
    return super.loadClass(className, resolve);
  }

  @Override
  protected Class<?> findClass(String className) throws ClassNotFoundException {
    try {
      return super.findClass(className);
    } catch (ClassNotFoundException e) {
      if (parentLoader == null) {
        throw new NoClassDefFoundError(className);
      }
      URL classFile = parentLoader.getResource(className.replace('.', '/') + ".class");
      if (classFile == null) {
        throw e;
      }
      try (InputStream in = classFile.openStream()) {
        byte[] bytes = org.apache.commons.io.IOUtils.toByteArray(in);
        return defineClass(className, bytes, 0, bytes.length);
      } catch (IOException ioe) {
        throw new ClassNotFoundException(className, ioe);
      }
    }
  }

  @Override
  public URL getResource(String resourceName) {
    URL url = super.getResource(resourceName);
    if (url == null && parentLoader != null) {
      url = parentLoader.getResource(resourceName);
    }
    return url;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + name + "]";
  }

  private static URL[] getJarUrls(File libDir) {
    List<URL> urls = new ArrayList<URL>();
    File[] files = libDir == null ? null : libDir.listFiles();
    if (files != null) {
      for (File f : files) {
        if (f.getName().endsWith(".jar")) {
          try {
            urls.add(f.toURI().toURL());
          } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
          }
        }
      }
    }
    return urls.toArray(new URL[urls.size()]);
  }
}

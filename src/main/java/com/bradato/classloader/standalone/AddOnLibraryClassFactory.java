/*
 * Loads classes through named, lazily created LibDirectoryFirstClassLoader instances that read
 * from one add-on directory and have this factory's own class loader as parent. getClassLoader
 * caches one loader per name under the object's lock, forName resolves and initializes a class
 * through that loader, and close closes each cached loader that is Closeable. The main method
 * shows the intended use: it loads a class from the "addOns" directory under the working directory
 * and reflectively calls its scan(String[]) with the program arguments.
 */
package com.bradato.classloader.standalone;

import com.bradato.classloader.LibDirectoryFirstClassLoader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *
 * main class to load a path and the test a given test
 */

public class AddOnLibraryClassFactory implements Closeable {


   /*
    * template main class that can be used to illustrate this pattern form java.
    * to test, call:
    * java -cp target/classes;target/test-classes com.bradato.classloader.standalone.AddOnLibraryClassFactory <scan arguments>
    */
   public static void main(String[] args) throws  Exception{
      AddOnLibraryClassFactory atc = new AddOnLibraryClassFactory(new File("addOns").getAbsolutePath());
      Class tester= atc.forName("com.bradato.classloader.standalone.HiveKerberosPrvtClassLoader");
      Object scanner =  tester.newInstance();
      Method scan = tester.getMethod("scan", (new String[]{}).getClass());
      // The cast to Object makes reflection pass args as the single String[] parameter instead of
      // spreading its elements as separate arguments.
      scan.invoke(scanner, (Object) args);

   }

   /**
    * Maps a loader name to its loader, written and read only inside the synchronized methods.
    */
   private final Map<String, ClassLoader> classLoaders = new HashMap<String, ClassLoader>();
   /**
    * Handed to every loader this factory creates.
    */
   private final Set<String> systemClasses = new HashSet<String>();
   /**
    * Parent of every add-on loader, captured once at construction.
    */
   private final ClassLoader defaultClassLoader;
   private File addOnDir = null;

   public AddOnLibraryClassFactory(final String addOnPath) {
      this.addOnDir = new File(addOnPath);
      this.defaultClassLoader = this.getClass().getClassLoader();
   }

   public Class<?> forName(final String className) throws Exception {
      // All single-argument calls share the "dfltClName" loader, so it is created on the first
      // call and reused afterwards.
      return forName("dfltClName", className);
   }


   public Class<?> forName(final String classLoaderName, final String className) throws Exception {
      final ClassLoader cl = getClassLoader(classLoaderName, className);
      // Passing true runs the class's static initializers, and the class is resolved in the add-on
      // loader rather than the caller's.
      return Class.forName(className, true, cl);
   }

   public synchronized ClassLoader getClassLoader(final String classLoaderName, String className) {
      ClassLoader cl = classLoaders.get(classLoaderName);
      if (cl == null) {
         // The directory is checked only when a loader is first created for a name, so a cached
         // loader is returned even if the directory is gone later.
         if (!this.addOnDir.exists()) {
            throw new IllegalStateException("AddOn lib dir " + classLoaderName + " does not exist");
         }
         // Copied into final locals so the anonymous PrivilegedAction can capture them.
         final String clName = classLoaderName;
         final File privAddOnDir = this.addOnDir;
         // Creating the loader inside doPrivileged uses this code's own permissions when a
         // security manager is active.
         cl = AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {

            public ClassLoader run() {
               final LibDirectoryFirstClassLoader classLoader = new LibDirectoryFirstClassLoader(clName, defaultClassLoader, privAddOnDir);
               classLoader.setSystemClasses(systemClasses);

               System.out.println("Using add on classloader for class " + clName +
                                       "based on lib directory " + privAddOnDir.getAbsolutePath());
                // Because the method is synchronized, two callers with the same name cannot both
                // miss the cache and each register a loader.
                classLoaders.put(clName, classLoader);
                return classLoader;
            }
         });
      }
      return cl;
   }

   @Override
   public synchronized void close() throws IOException {
      for (Map.Entry<String, ClassLoader> entry : classLoaders.entrySet()) {
         if (entry.getValue() instanceof Closeable) {
            ((Closeable) entry.getValue()).close();
         }
      }
   }

}

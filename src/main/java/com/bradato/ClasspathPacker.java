package com.bradato;

import com.bradato.util.BradatoLogger;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * An instance of this class receives a classpath string and figures out how to
 * shorten the same into a modified classpath string that includes a jar file
 * containing all of the jars from the original classpath string.
 */
public class ClasspathPacker {
    
    // Input
    
    /** The classpath string:  
     * an arbitrary number of paths to jars or directories separated by the platform path separator.  
     * Entries may optionally contain variables such as '${a}', which we must not try to resolve ourselves. */
    private String classpath;
    /**
     * When non-null, manifest Class-Path entries are written relative to this directory.
     */
    private File relativeTo;
    private File classpathJarFile;
    
    private BradatoLogger log = BradatoLogger.getLogger(ClasspathPacker.class.getName());
    
    // Outputs
    private List<String> originalEntries;
    private List<String> filteredEntries;
    private String modifiedClasspath;
    
    /**
     * Constructor
     * 
     * @param classpath the classpath to pack
     * @param relativeTo if not null, all entries in the manifest Class-Path will be relative to this
     * directory.
     * @param classpathJarFile File object pointing to the jar file we should
     * write our packed classpath into.
     */
    public ClasspathPacker (String classpath, File relativeTo, File classpathJarFile) {
        this.classpath = classpath;
        this.relativeTo = relativeTo;
        this.classpathJarFile = classpathJarFile;
        
    }
    
    public String getClasspath() {
        return this.classpath;
    }
    
    /**
     * Processing runs once and the result is cached. With a null classpath nothing is computed, so
     * this returns null on every call.
     */
    public String getModifiedClasspath() throws IOException {
        if (this.modifiedClasspath == null) {
            this.processClasspath();
        }
        return this.modifiedClasspath;
    }
    
    private void processClasspath() throws IOException {
        if (this.classpath == null) {
            return;
        }
        // String.split takes the separator as a regex. The usual ':' and ';' are not special
        // characters there.
        String sep = System.getProperty("path.separator");
        this.originalEntries = getClasspathEntries(this.classpath, sep);
        
        // Jar entries without unresolved variables are moved into the manifest of the packed jar.
        Iterable<String> extractable = Iterables.filter(originalEntries, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                // Lower-cased so that ".JAR" also counts. Length > 4 rejects a bare ".jar".
                String matcher = input.toLowerCase();
                if (matcher.length() > 4  // Not a real jar if too short
                        && matcher.endsWith(".jar")
                        && !matcher.contains("${")) { // entries with variables stay on the classpath
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        List<String> canBeRemoved = Lists.newArrayList(extractable);
        // Copied because getClasspathEntries returns a fixed-size Arrays.asList view, which
        // removeAll cannot shrink. removeAll also drops every duplicate of an extracted jar.
        List<String> filtered = Lists.newArrayList(this.originalEntries);
        filtered.removeAll(canBeRemoved);
        this.filteredEntries = Lists.newArrayList(filtered);
        
        // Now open a stream to write a jar file to classpathJarFile that contains our extractable entries.
        this.createClasspathJar(canBeRemoved);
        
        // createClasspath leaves a trailing separator, so the jar path can be appended directly.
        // For example, entries [classes] give "classes:" + "/abs/cp.jar".
        this.modifiedClasspath = createClasspath(this.filteredEntries, sep);
        
        // ... and add the packed classpath jar file
        this.modifiedClasspath += this.classpathJarFile.getAbsolutePath();
    }

    /**
     * The jar holds nothing but its manifest. The extracted jars are reached only through its
     * Class-Path attribute.
     */
    private void createClasspathJar(List<String> entries) throws IOException {
        this.log.info("Creating packed classpath jar '%s'", this.classpathJarFile.getAbsolutePath());
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "com.bradato.app.AieNodeLauncher");
        // The separator in the Class-Path attribute is fixed by Java to be a space!
        String jarCp = createManifestClasspath(entries, " ", this.relativeTo);
        this.log.debug("Packed jar manifest Class-Path '%s'", jarCp);
        mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, jarCp);
        // Closing right after creation writes the manifest and leaves the jar with no other
        // entries.
        JarOutputStream target = new JarOutputStream(new FileOutputStream(this.classpathJarFile), mf);
        target.close();
    }
    
    public static String createManifestClasspath(List<String> entries, String sep, 
            File relativeToDir) {
        return doCreateClasspath(entries, sep, relativeToDir, true);
    }
    
    /**
     * <p>Create a classpath string from the input list of entries separated by the separator 
     * character or String.</p>
     *
     * <p>The separator is appended after every path entry, including the last one.</p>
     *
     * @param entries List of individual classpath entries
     * @param sep The separator appended after each path entry
     * @return the classpath as a  single String
     */
    public static String createClasspath(List<String> entries, String sep) {
        return doCreateClasspath(entries, sep, null, false);
    }

    private static String doCreateClasspath(List<String> entries, String sep,
            File relativeToDir, boolean forwardSlashes) {
        StringBuilder buffy = new StringBuilder();
        URI relativeURI = (relativeToDir != null) ? relativeToDir.toURI() : null;
        for (String cp : entries) {
            // URI.relativize returns the target URI unchanged when it is not under relativeToDir,
            // so such entries stay absolute. The raw path keeps URI escapes such as %20 for a
            // space.
            String path = (relativeURI != null) ? relativeURI.relativize(new File(cp).toURI()).getRawPath() : cp;
            // This is annoying.  When you generate a relative path on Windows, the default separator is a back-slash.
            if (forwardSlashes) {
                path = path.replace("\\", "/");
            }
            buffy.append(path).append(sep);
        }
        return buffy.toString();
    }
    
    public static List<String> getClasspathEntries(String cp, String sep) {
        // String.split drops trailing empty strings, so a classpath ending in a separator adds no
        // empty entry.
        String[] elements = cp.split(sep);
        return Arrays.asList(elements);
    }
}

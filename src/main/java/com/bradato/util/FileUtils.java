package com.bradato.util;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public final class FileUtils {

  private FileUtils() {
  }

  /**
   * Creates the directory and its parents, if they don't exist.
   */
  public static void createDirectory(File dir) throws IOException {
    org.apache.commons.io.FileUtils.forceMkdir(dir);
  }

  /**
   * Deletes the file, or the directory with all it holds.
   */
  public static void forceDelete(File file) throws IOException {
    org.apache.commons.io.FileUtils.forceDelete(file);
  }
}

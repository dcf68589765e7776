package com.bradato.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers.
 */
public final class IOUtils {

  private IOUtils() {
  }

  /**
   * Closes the given stream, if any, ignoring any error.
   */
  public static void close(Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException e) {
        // nothing to do
      }
    }
  }

  /**
   * Reads the whole stream as UTF-8 text.
   */
  public static String readAsText(InputStream in) throws IOException {
    return org.apache.commons.io.IOUtils.toString(in, StandardCharsets.UTF_8);
  }

  /**
   * @return "windows" on Windows, "unix" elsewhere
   */
  public static String getOSFamily() {
    return System.getProperty("os.name").toLowerCase().startsWith("windows") ? "windows" : "unix";
  }
}

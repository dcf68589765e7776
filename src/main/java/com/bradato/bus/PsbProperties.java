package com.bradato.bus;

/**
 * Properties of the platform's process: the JVM's system properties.
 */
public final class PsbProperties {

  private PsbProperties() {
  }

  public static String getProperty(String name) {
    return System.getProperty(name);
  }
}

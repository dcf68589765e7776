/*
 * Holds one connector read from a configuration file: its name, its class name, and properties
 * that keep the order in which they were put.
 */
package com.bradato.admin.api.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A connector as a configuration defines it: its name, class and properties.
 */
public class ConnectorDefinition {

  private final String name;
  private final String className;
  private final Map<String, String> properties = new LinkedHashMap<String, String>();

  public ConnectorDefinition(String name, String className) {
    this.name = name;
    this.className = className;
  }

  public String getName() {
    return name;
  }

  public String getClassName() {
    return className;
  }

  /**
   * Returns the live map rather than a copy, and ConfigurationFactory fills it through this
   * getter.
   */
  public Map<String, String> getProperties() {
    return properties;
  }
}

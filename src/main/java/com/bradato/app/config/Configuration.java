package com.bradato.app.config;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.app.config.global.Topology;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.ApplicationContext;

/**
 * A Bradato configuration: the files it was loaded from, the connectors they define,
 * and the beans of its application context.
 */
public class Configuration {

  final String name;
  final Map<String, Object> beans = new LinkedHashMap<String, Object>();
  ApplicationContext applicationContext;
  private final List<URI> loadedFiles = new ArrayList<URI>();
  private final Map<String, ConnectorDefinition> connectors = new LinkedHashMap<String, ConnectorDefinition>();
  private Topology topology;

  public Configuration(String name) {
    this.name = name;
  }

  public void addBean(String beanName, Object bean) {
    beans.put(beanName, bean);
  }

  public void setTopology(Topology topology) {
    this.topology = topology;
  }

  /**
   * @return the files read, imports included, in the order they were read
   */
  public List<URI> getLoadedFiles() {
    return loadedFiles;
  }

  public void addConnector(ConnectorDefinition connector) {
    connectors.put(connector.getName(), connector);
  }

  public Set<String> getConnectorNames() {
    return connectors.keySet();
  }

  public ConnectorDefinition getConnector(String connectorName) {
    return connectors.get(connectorName);
  }
}

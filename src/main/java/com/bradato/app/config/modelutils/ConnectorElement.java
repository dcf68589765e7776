package com.bradato.app.config.modelutils;

import com.bradato.admin.api.model.ConnectorDefinition;

import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Renders a connector definition as an entry of /bradato/connectors:
 * &lt;connector name="..." class="..."&gt;&lt;property name="..."&gt;value&lt;/property&gt;...&lt;/connector&gt;
 */
public final class ConnectorElement {

  private ConnectorElement() {
  }

  /**
   * @param def the connector
   * @param includeDefaults kept for the platform's signature: a definition here holds only what its file gives
   */
  public static Element getConfigurationAsElement(ConnectorDefinition def, boolean includeDefaults) {
    Element connector = DocumentHelper.createElement("connector");
    connector.addAttribute("name", def.getName());
    connector.addAttribute("class", def.getClassName());
    for (Map.Entry<String, String> prop : def.getProperties().entrySet()) {
      connector.addElement("property").addAttribute("name", prop.getKey()).setText(prop.getValue());
    }
    return connector;
  }
}

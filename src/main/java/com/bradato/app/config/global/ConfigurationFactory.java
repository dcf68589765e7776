/*
 * Reads XML configuration files into a Configuration, depth first: the files a file imports are
 * loaded before its own connectors are added. Import paths resolve against the importing file's
 * URI. A file already on the configuration's loaded list is skipped, so a file that several others
 * import is read only once.
 */
package com.bradato.app.config.global;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.app.config.Configuration;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.util.IOUtils;
import com.bradato.util.XMLUtils;

import java.io.InputStream;
import java.net.URI;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Reads configuration files (root element bradato) into a {@link Configuration}.
 * A file names the files it imports as &lt;import file="..."/&gt;, relative to itself; its
 * connectors are the components of type connector.
 */
public final class ConfigurationFactory {

  private ConfigurationFactory() {
  }

  public static Topology configureLocalOnly(boolean localOnly) {
    return new Topology(localOnly);
  }

  public static void configure(Configuration cfg, URI[] files) throws BradatoException {
    for (URI file : files) {
      load(cfg, file);
    }
  }

  private static void load(Configuration cfg, URI file) throws BradatoException {
    // The file is checked and recorded before it is read, so a cycle such as a imports b and b
    // imports a stops when b reaches a again.
    if (cfg.getLoadedFiles().contains(file)) {
      return;
    }
    cfg.getLoadedFiles().add(file);
    Document dom;
    InputStream in = null;
    try {
      in = file.toURL().openStream();
      dom = XMLUtils.createDocument(in);
    } catch (Exception e) {
      throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, e, "Cannot read configuration %s", file);
    } finally {
      IOUtils.close(in);
    }
    for (Object imp : dom.selectNodes("/bradato/import")) {
      // With file:/cfg/main.xml, file="conn/x.xml" resolves to file:/cfg/conn/x.xml.
      load(cfg, file.resolve(((Element) imp).attributeValue("file")));
    }
    for (Object node : dom.selectNodes("/bradato/components/component[@type='connector']")) {
      Element component = (Element) node;
      ConnectorDefinition def = new ConnectorDefinition(component.attributeValue("name"), component.attributeValue("class"));
      for (Object prop : component.elements("property")) {
        def.getProperties().put(((Element) prop).attributeValue("name"), ((Element) prop).getText());
      }
      // A name seen before replaces the earlier definition, so the definition read last wins.
      cfg.addConnector(def);
    }
  }
}

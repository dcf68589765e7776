package com.bradato.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;

/**
 * Turns a bean into XML text and back, through XStream. It reads back only the platform's own
 * types (com.bradato, com.dorratia) and XStream's standard ones (primitives, strings, collections, dates).
 */
public final class XMLSerializer {

  private static final XMLSerializer INSTANCE = new XMLSerializer();

  private final XStream xstream = new XStream();

  private XMLSerializer() {
    // Without this allow-list XStream refuses these packages when reading. Types outside them and
    // outside XStream's defaults are still refused.
    xstream.allowTypesByWildcard(new String[] { "com.bradato.**", "com.dorratia.**" });
  }

  public static XMLSerializer getInstance() {
    return INSTANCE;
  }

  public String serialize(Object obj) {
    return xstream.toXML(obj);
  }

  public Object deserialize(String xml) throws ClassNotFoundException {
    try {
      return xstream.fromXML(xml);
    } catch (XStreamException e) {
      // an unknown class, at the top or in a field
      if (e instanceof CannotResolveClassException || e.getCause() instanceof CannotResolveClassException) {
        // A missing class reaches callers as the checked ClassNotFoundException. Every other
        // XStream failure passes through unchanged.
        throw new ClassNotFoundException(e.getMessage(), e);
      }
      throw e;
    }
  }
}

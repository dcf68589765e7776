package com.bradato.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * dom4j helpers.
 */
public final class XMLUtils {

  private XMLUtils() {
  }

  /**
   * Parses the stream into a document, white space included.
   */
  public static Document createDocument(InputStream in) throws DocumentException {
    return new SAXReader().read(in);
  }

  /**
   * Writes the document indented.
   */
  public static void prettyPrint(Writer out, Document doc) throws IOException {
    XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
    writer.write(doc);
    writer.flush();
  }
}

/*
 * Parses an XML file of article elements into IngestDocuments, one for each article that has an id
 * and non-blank description/content text, carrying that text and its length. getDocuments parses
 * once and caches the result for the locale last requested. getDataSummary reuses that cache under
 * Locale.ENGLISH to report count, largest, smallest, mean and total sizes, while getAllText reads
 * the file as plain text without parsing.
 */
package com.bradato.test;

import com.bradato.bus.PsbProperties;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.util.FileUtils;
import com.bradato.util.XMLUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Loads the gutenberg test data set into a List of IngestDocs.  Can also be
 * used to get the full text of the documents.
 *
 */
public class GutenbergTestUtils {
  private static final String NL = PsbProperties.getProperty("line.separator");

  /**
   * Keeps one decimal place for the average, e.g. 1234.56 prints as 1234.6.
   */
  private static final NumberFormat FORMATTER = new DecimalFormat("#0.0");
  private static NumberFormat INTFORMATTER = null;

  static {
    INTFORMATTER = NumberFormat.getIntegerInstance();
    // Grouping is off so a total such as 12345 prints as 12345, with no locale separator.
    INTFORMATTER.setGroupingUsed(false);
  }

  /**
   * Valid only for docsLocale; this same list object is returned to callers, so changes they make
   * show up in later calls.
   */
  private List<IngestDocument> docs = null;
  private Locale docsLocale = null;
  private File f = null;

  public GutenbergTestUtils(String fileName) {
    this.f = new File(fileName);
    if(!this.f.exists()) {
      throw new IllegalArgumentException("File does not exist " + fileName);
    }
  }

  public String getAllText() throws Exception {
    return FileUtils.readFileAsText(this.f);
  }

  @SuppressWarnings("unchecked")
  public List<IngestDocument> getDocuments(Locale locale) throws Exception {
    IngestDocument doc = null;
    // Parses again only when nothing is cached or the locale differs; Objects.equals lets a null
    // locale match a cached null.
    if(this.docs == null || !Objects.equals(locale, this.docsLocale)) {
      this.docs = new ArrayList<IngestDocument>();
      this.docsLocale = locale;

      Document d = XMLUtils.createDocument(this.f);
      Element root = d.getRootElement();
      List<Element> articles = XMLUtils.getElements(root, "article");

      for(Element articleElem : articles) {
        String id = articleElem.attributeValue("id");
        if(id != null) {
          String content = XMLUtils.getFirstNodeValue(articleElem, "description/content");
          if(content != null) {
            // Trimming before measuring means size excludes outer whitespace, e.g. "  abc " gives
            // size 3, and all-whitespace content is skipped.
            content = content.trim();
            int len = content.length();
            if(len > 0) {
              doc = new IngestDocument(id);
              doc.setLocale(locale);
              doc.addValue("text", content);
              doc.addValue("size", len);
              this.docs.add(doc);
            }
          }
        }
      }
    }
    return this.docs;
  }

  public StringBuilder getDataSummary() throws Exception {
    List<IngestDocument> docs = getDocuments(Locale.ENGLISH);

    int num = docs.size();
    // -1 marks that no size has been seen yet, and is what gets reported when there are no
    // documents.
    int minSize = -1;
    int maxSize = 0;
    int size = 0;
    int totalSize = 0;

    for(IngestDocument doc : docs) {
      size = doc.getFirstValue("size").intValue();
      totalSize += size;

      if(minSize == -1) {
        minSize = size;
      } else {
        minSize = Math.min(minSize, size);
      }

      maxSize = Math.max(maxSize, size);
    }
    // With no documents this is 0.0/0, which yields NaN.
    double avgSize = (double)totalSize / num;

    StringBuilder buffy = new StringBuilder();
    buffy.append(NL);
    buffy.append("--- Data Summary ---").append(NL);
    buffy.append(" Docs: ").append(INTFORMATTER.format(num)).append(NL);
    buffy.append("  Max: ").append(INTFORMATTER.format(maxSize)).append(NL);
    buffy.append("  Min: ").append(INTFORMATTER.format(minSize)).append(NL);
    buffy.append("  Avg: ").append(FORMATTER.format(avgSize)).append(NL);
    buffy.append("Total: ").append(INTFORMATTER.format(totalSize)).append(NL);
    buffy.append(NL);

    return buffy;
  }
}

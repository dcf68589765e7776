/*
 * Reads an XML file of article elements and keeps each article that has an id attribute and
 * non-blank trimmed description/content text. getAllText joins those texts into one string, and
 * getDocuments turns each one into an IngestDocument holding the text and its length. The
 * constructor only checks that the file exists. getAllText parses the file on every call, while
 * getDocuments parses only when it has no cached list or is asked for a different locale.
 * getDataSummary builds on the English document list to report count, max, min, average and total
 * sizes.
 */
package com.bradato.test;

import com.bradato.bus.PsbProperties;
import com.bradato.sdk.ingest.IngestDocument;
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
 * Methods to read data from Moreoever.
 */
public class MoreoverTestUtils {
  /**
   * Appended after each article text and after each summary line, so output line breaks follow
   * this property rather than a fixed "\n".
   */
  private static final String NL = PsbProperties.getProperty("line.separator");
  /**
   * At least one integer digit and exactly one decimal, e.g. 6.25 formats as "6.2" (DecimalFormat
   * rounds half-even by default) and 18.0 as "18.0".
   */
  private static final NumberFormat FORMATTER = new DecimalFormat("#0.0");
  private static NumberFormat INTFORMATTER = null;
  static {
    // Integer instance with grouping off, so a total of 12345 prints as "12345" instead of
    // "12,345" in the default locale.
    INTFORMATTER = NumberFormat.getIntegerInstance();
    INTFORMATTER.setGroupingUsed(false);
  }

  /**
   * Cache filled by getDocuments; the same list object is handed to every caller until the locale
   * changes.
   */
  private List<IngestDocument> docs = null;
  /**
   * Locale the cached list was built with; it starts null alongside docs, so the first call always
   * parses.
   */
  private Locale docsLocale = null;
  private File f = null;

  /**
   * Constructor.
   *
   * @param fileName Name of input file
   */
  public MoreoverTestUtils(String fileName) {
    f = new File(fileName);
    if (!f.exists()) {
      throw new IllegalArgumentException("File does not exist " + fileName);
    }
  }

  /**
   * Get all moreover data.
   *
   * @return String containing all of the text
   * @throws Exception
   */
  public String getAllText() throws Exception {
    StringBuilder buffy = new StringBuilder();
    Document d = XMLUtils.createDocument(f);
    Element root = d.getRootElement();
    List<Element> articles = XMLUtils.getElements(root, "article");
    for (Element articleElem : articles) {
      String id = articleElem.attributeValue("id");
      if (id != null) {
        String content = XMLUtils.getFirstNodeValue(articleElem, "description/content");
        if (content != null) {
          content = content.trim();
          int len = content.length();
          if (len > 0) {
            // Each kept article adds its text, a space and NL, e.g. contents " a " and "b" give "a
            // \nb \n" when NL is "\n".
            buffy.append(content).append(" ").append(NL);
          }
        }
      }
    }
    return buffy.toString();
  }

  /**
   * Gets moreover data as document objects.
   *
   * @param locale
   *          Locale to set the documents to
   * @return List of IngestDocument
   * @throws Exception
   */
  public List<IngestDocument> getDocuments(Locale locale) throws Exception {
    IngestDocument doc = null;
    // Objects.equals also accepts a null locale, so repeated calls with null reuse the cache too.
    if (docs == null || !Objects.equals(locale, docsLocale)) {
      docs = new ArrayList<IngestDocument>();
      docsLocale = locale;
      Document d = XMLUtils.createDocument(f);
      Element root = d.getRootElement();
      List<Element> articles = XMLUtils.getElements(root, "article");
      for (Element articleElem : articles) {
        String id = articleElem.attributeValue("id");
        if (id != null) {
          String content = XMLUtils.getFirstNodeValue(articleElem, "description/content");
          if (content != null) {
            content = content.trim();
            int len = content.length();
            if (len > 0) {
              doc = new IngestDocument(id);
              doc.setLocale(locale);
              doc.addValue("text", content);
              // Length after trimming, in Java chars; it is always at least 1 because empty texts
              // are skipped.
              doc.addValue("size", len);
              docs.add(doc);
            }
          }
        }
      }
    }
    return docs;
  }

  /**
   * Get summary info for test data.
   *
   * @return Summary info
   * @throws Exception
   */
  public StringBuilder getDataSummary() throws Exception {
    // Reuses the cache only if English was the last locale requested; otherwise the file is parsed
    // again and the cache replaced.
    List<IngestDocument> docs = getDocuments(Locale.ENGLISH);
    int num = docs.size();
    // -1 marks "no size seen yet"; the first document replaces it, and with no documents the
    // summary reports -1.
    int minSize = -1;
    int maxSize = 0;
    int totalSize = 0;
    for (IngestDocument doc : docs) {
      int size = doc.getFirstValue("size");
      totalSize += size;
      if (minSize == -1) {
        minSize = size;
      } else {
        minSize = Math.min(minSize, size);
      }
      maxSize = Math.max(maxSize, size);
    }
    // Sizes 3, 5 and 10 give total 18, num 3 and average 6.0; with no documents this is 0.0/0,
    // which is NaN.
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

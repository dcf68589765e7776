package com.bradato.test;

import com.bradato.AbstractKernelTest;
import com.bradato.connector.AbstractScanner;
import com.bradato.connector.MessagePublisher;
import com.bradato.connector.Scanner;
import com.bradato.connector.ScannerProtectedTestUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.util.ModelStringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;

/**
 * Utility methods for assisting with the testing of Connectors
 */
public class ScannerTestUtils {

  /**
   * Configure, validate and start a scanner.
   *
   * @param scanner
   * @param publisher
   * @return the publisher
   * @throws BradatoException
   */
  public static MessagePublisher start(Scanner scanner, MessagePublisher publisher) throws BradatoException {
    // The publisher is set before validation and start.
    scanner.setMessagePublisher(publisher);
    AbstractKernelTest.assertBean(scanner);
    // The scanner must be an AbstractScanner or this cast throws ClassCastException. A null
    // connector name gets the default scanner name "scanner".
    if (((AbstractScanner) scanner).getConnectorName() == null) {
      ((AbstractScanner)scanner).setScannerName("scanner");
    }
    ScannerProtectedTestUtils.validateConfiguration(scanner);
    scanner.start();
    return publisher;
  }

  /**
   * Start the given scanner with a MockMessagePublisher
   * @param scanner
   * @return the MockMessagePublisher
   * @throws BradatoException
   */
  public static MockMessagePublisher start(Scanner scanner) throws BradatoException {
    MockMessagePublisher publisher = new MockMessagePublisher();
    // The cast holds because start returns the publisher it was given.
    return (MockMessagePublisher)start(scanner, publisher);
  }

  /**
   * Assert that the provided document has exactly expectedFields.
   *
   * @param doc
   * @param expectedFields
   */
  public static void assertExpectedFields(IngestDocument doc, String ... expectedFields) {
    int fieldCount = doc.size();
    // Checks the count first, so with duplicate names in expectedFields a document with other
    // fields still fails. Order is ignored.
    Assert.assertEquals("Expected " + expectedFields.length + " fields, but found " + fieldCount + " " + doc.getFieldNames(), expectedFields.length, fieldCount);
    Collection<String> fields = Arrays.asList(expectedFields);
    for (String fieldName : doc.getFieldNames()) {
      if (!fields.contains(fieldName)) {
        Assert.fail("Unexpected field name: " + fieldName);
      }
    }
  }

  /**
   * Returns a directory to be used as a working directory for a test.
   * @param clazz The class containing the test.
   * @return The unique directory (that can be shared with other test methods) that can be created to avoid interfering with other tests.
   */
  public static File getTestWorkingDirectory(Class<?> clazz) {
    // Relative to the working directory and not created here, e.g. target/test/com.bradato.Foo for
    // class com.bradato.Foo.
    return new File("target/test/", clazz.getName());
  }

  /**
   * Assert that the IDs in a document list match the (ordered) list of expected IDs.
   * @param docs The documents.
   * @param docIds The expected IDs.
   */
  public static void assertExpectedIds(DocumentList docs, String ... docIds) {
    List<String> ids = new ArrayList<>();
    for (IngestDocument doc : docs) {
      ids.add(doc.getId());
    }
    // Order matters; the message lists the actual ids joined by commas.
    Assert.assertArrayEquals(ModelStringUtils.join(ids, ","), docIds, ids.toArray());
  }
}

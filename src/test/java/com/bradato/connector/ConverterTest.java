/*
 * Runs ConnectorConfigurationConverter over XML configurations and reads the results back with
 * dom4j. Connector components move into a connectors section, and their service and
 * service-location entries are dropped. All other components stay. Each converted file is written
 * next to its source, with ".out.xml" appended to its name. The tests also cover the converter's
 * own embedded test, imported files and malformed input.
 */
package com.bradato.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.test.KernelTestUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class ConverterTest {

  /**
   * Relative path, so this sample is found only when the tests run from the directory that holds
   * the test folder.
   */
  private static final File SAMPLE = new File("test/com/bradato/connector/ConnectorConverterTest.xml");

  private static void write(File f, String text) throws Exception {
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static void convert(File start) throws BradatoException {
    // The first argument may be one file or a directory to scan; the second is the suffix added to
    // each source name to form the output name.
    ConnectorConfigurationConverter.main(new String[] {start.getPath(), ".out.xml"});
  }

  @Test
  public void itsOwnRunTestPasses() {
    Result result = JUnitCore.runClasses(ConnectorConfigurationConverter.class);
    assertTrue(String.valueOf(result.getFailures()), result.wasSuccessful());
  }

  @Test
  public void theConnectorMovesAndTheRestStays() throws Exception {
    File dir = KernelTestUtils.getTestOutputDirectory();
    Files.copy(SAMPLE.toPath(), new File(dir, "sample.xml").toPath());
    // Has no connector component, so the converter must write no output file for it.
    write(new File(dir, "no-connector.xml"), "<bradato><components><component name=\"indexer\" class=\"I\"/></components></bradato>");
    // Same content as the sample, but the ".txt" name must keep the converter from touching it.
    Files.copy(SAMPLE.toPath(), new File(dir, "sample.txt").toPath());
    // Connector "c" sits beside ordinary component "s"; after conversion only "s" may still have a
    // service and a service-location.
    write(new File(dir, "flat.xml"), "<bradato><components><component name=\"c\" type=\"connector\" class=\"C\"/>"
        + "<component name=\"s\" class=\"S\"/></components><services><service name=\"c\"/><service name=\"s\"/></services>"
        + "<topology><layout><service-location name=\"c\"/><service-location name=\"s\"/></layout></topology></bradato>");
    // Converts every eligible file in the directory in one call.
    convert(dir);

    Document out = new SAXReader().read(new File(dir, "sample.xml.out.xml"));
    assertEquals("com.bradato.connector.FileConnector",
        out.valueOf("/bradato/connectors/connector[@name='fileConnector']/@class"));
    assertEquals("/data/in", out.valueOf("/bradato/connectors/connector/property[@name='directory']"));
    assertEquals(1, out.selectNodes("/bradato/components/component").size());
    assertNotNull(out.selectSingleNode("/bradato/components/component[@name='indexer']"));
    assertNull(out.selectSingleNode("//service[@name='fileConnector']"));
    assertNotNull(out.selectSingleNode("/bradato/services/service[@name='indexer']"));
    assertNull(out.selectSingleNode("//service-location[@name='fileConnector']"));
    assertNotNull(out.selectSingleNode("/bradato/topology/layout/service-location[@name='indexer']"));
    // The sample's leading XML comment must survive the rewrite as a comment directly under the
    // root element.
    assertTrue(((Comment) out.selectSingleNode("/bradato/comment()")).getText().contains("Copyright 2015 Bradato Inc"));

    Document flat = new SAXReader().read(new File(dir, "flat.xml.out.xml"));
    assertEquals("C", flat.valueOf("/bradato/connectors/connector[@name='c']/@class"));
    assertEquals("s", flat.valueOf("/bradato/services/service/@name"));
    assertEquals("s", flat.valueOf("/bradato/topology/layout/service-location/@name"));
    // Exactly two entries remain, the service and the service-location of "s"; both entries for
    // "c" are gone.
    assertEquals(2, flat.selectNodes("//service | //service-location").size());

    assertFalse(new File(dir, "no-connector.xml.out.xml").exists());
    assertFalse(new File(dir, "sample.txt.out.xml").exists());
  }

  @Test
  public void importedFilesAreConvertedBesideThemselves() throws Exception {
    File dir = KernelTestUtils.getTestOutputDirectory();
    // The connector's service is declared in the main file, but the component itself is in the
    // imported file; converting main.xml must follow the import.
    write(new File(dir, "main.xml"), "<bradato>\n <import file=\"connectors.xml\"/>\n <services>\n  <service name=\"c\"/>\n"
        + "  <service name=\"s\"/>\n </services>\n</bradato>");
    write(new File(dir, "connectors.xml"), "<bradato><components><component name=\"c\" type=\"connector\" class=\"C\"/>"
        + "</components></bradato>");
    convert(new File(dir, "main.xml"));

    Document main = new SAXReader().read(new File(dir, "main.xml.out.xml"));
    assertEquals(1, main.selectNodes("/bradato/services/service").size());
    assertNotNull(main.selectSingleNode("/bradato/services/service[@name='s']"));
    Document connectors = new SAXReader().read(new File(dir, "connectors.xml.out.xml"));
    assertEquals("C", connectors.valueOf("/bradato/connectors/connector[@name='c']/@class"));
    // With its only component moved, the imported file keeps no empty components section.
    assertNull(connectors.selectSingleNode("/bradato/components"));
  }

  @Test
  public void aMalformedFileIsAnInvalidConfiguration() throws Exception {
    File bad = new File(KernelTestUtils.getTestOutputDirectory(), "bad.xml");
    write(bad, "<bradato><components>");
    try {
      convert(bad);
      fail("a malformed file was accepted");
    } catch (BradatoException e) {
      // The parse failure is reported as BradatoException whose message starts with the
      // invalid-configuration code followed by ": ".
      assertTrue(e.getMessage(), e.getMessage().startsWith(ConfigurationError.INVALID_CONFIGURATION + ": "));
    }
  }
}

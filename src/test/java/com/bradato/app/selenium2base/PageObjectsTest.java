/*
 * Drives the page objects for the home, admin and connectors pages with an HtmlUnit browser
 * against a server stub that lists two connectors. It also checks the Selenium RC helpers against
 * a stub RC server. start gives each test a fresh stub and driver, and stop closes both.
 */
package com.bradato.app.selenium2base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.SeleniumTestUtils;
import com.bradato.stubs.BradatoServerStub;
import com.bradato.stubs.SeleniumServerStub;
import com.thoughtworks.selenium.Selenium;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;

public class PageObjectsTest {

  private BradatoServerStub server;
  private String uri;
  private HtmlUnitDriver driver;

  @Before
  public void start() throws Exception {
    // Port 0 lets the stub take a free port, read back with getPort. The two names are the
    // connectors the connectors page is expected to list.
    server = new BradatoServerStub(0, "fileConnector", "webConnector");
    server.start();
    uri = "http://localhost:" + server.getPort();
    driver = new HtmlUnitDriver();
  }

  @After
  public void stop() {
    driver.quit();
    server.stop();
  }

  @Test
  public void homePageLinksAndSearchWork() {
    BradatoHomePage home = new BradatoHomePage(driver, uri, 5);
    home.searchFor("bradato");
    // The query and the button's value appear in the URL, so the search form is expected to submit
    // them as URL parameters.
    assertTrue(driver.getCurrentUrl(), driver.getCurrentUrl().endsWith("/search?q=bradato&btnG=Search"));

    // A new page object is made for each link, because every click leaves the home page.
    new BradatoHomePage(driver, uri, 5).openDeveloperPage();
    assertTrue(driver.getCurrentUrl().endsWith("/developer"));
    new BradatoHomePage(driver, uri, 5).openSimpleSearchUiPage();
    assertTrue(driver.getCurrentUrl().endsWith("/search"));
    new BradatoHomePage(driver, uri, 5).openAdminPage();
    assertTrue(driver.getCurrentUrl().endsWith("/admin"));
  }

  @Test
  public void adminPageOpensTheConnectorsPage() {
    AdminPage admin = new AdminPage(driver, uri, 5);
    assertTrue(admin.onRightPage(driver.getTitle()));
    admin.expandSysInfoLinks();
    admin.openConnectorPage();
    assertTrue(driver.getCurrentUrl().endsWith("/admin/connectors"));
  }

  @Test
  public void connectorsPageStartsAConnector() {
    ConnectorsPage page = new ConnectorsPage(driver, uri, "webConnector", 5);
    assertEquals(uri + "/admin/connectors", ConnectorsPage.getConnectorUri());
    // One start id per connector, in the form connectorName-<name>-start, in the order the stub
    // was given the names.
    assertEquals(Arrays.asList("connectorName-fileConnector-start", "connectorName-webConnector-start"),
        page.getConnectorIDs());
    page.start();
    assertTrue(page.startSuccessful());
    assertTrue(page.alertTextDisplayed());
    assertEquals("webConnector started", driver.findElement(By.id("msgdialogtxt")).getText());
    page.closeAlertWindow();
    // After closing, the dialog text element must be gone from the page, not just hidden.
    assertTrue(driver.findElements(By.id("msgdialogtxt")).isEmpty());
  }

  @Test
  public void seleniumClientRunsASessionAgainstTheRcServer() throws Exception {
    // 4444 is the Selenium RC default port; the stub keeps track of the sessions opened against
    // it.
    SeleniumServerStub rc = new SeleniumServerStub(4444);
    rc.start();
    Selenium browser = SeleniumTestUtils.createSeleniumClient(uri + "/");
    // One session exists while the browser is open, and none after closeBrowsers.
    assertEquals(1, rc.getSessions().size());
    SeleniumTestUtils.closeBrowsers(browser);
    assertTrue(rc.getSessions().isEmpty());
    // Waits until the stub has stopped so that the next test can bind port 4444 again.
    rc.awaitShutDown();
  }

  @Test
  public void onWindowsTheFirefoxLocationPropertyIsUsed() throws Exception {
    // os.name is saved so that finally can restore it, since other code such as
    // IOUtils.getOSFamily reads it.
    String osName = System.getProperty("os.name");
    System.setProperty("os.name", "Windows 10");
    // With os.name starting with Windows, IOUtils.getOSFamily returns windows. The test only
    // checks that a session opens and closes with this property set.
    System.setProperty("selenium.firefox.location", "*firefox " + new File("firefox.exe").getAbsolutePath());
    SeleniumServerStub rc = new SeleniumServerStub(4444);
    rc.start();
    try {
      SeleniumTestUtils.closeBrowsers(SeleniumTestUtils.createSeleniumClient(uri + "/"));
      rc.awaitShutDown();
    } finally {
      System.setProperty("os.name", osName);
      System.clearProperty("selenium.firefox.location");
    }
  }
}

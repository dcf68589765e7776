package com.bradato;

import com.bradato.util.IOUtils;
import com.thoughtworks.selenium.DefaultSelenium;
import com.thoughtworks.selenium.Selenium;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class for tests that use selenium for web testing.
 *
 */
public class SeleniumTestUtils {


  /**
   * Starts a new Selenium client using our default settings and Firefox.
   */
  public static Selenium createSeleniumClient(String startingUri) {
    // The Selenium server is expected to be listening already on this port on localhost; this
    // method only starts a browser session against it.
    final int seleniumPort = 4444;

    String browserType = "*firefox";
    if (IOUtils.getOSFamily().equals("windows")) {
      // The system property takes precedence over the environment variable of the same name.
      // Either value is used as the whole browser string, so it must carry its own launcher
      // prefix.
      browserType = System.getProperty("selenium.firefox.location", System.getenv("selenium.firefox.location"));
      if (StringUtils.isBlank(browserType)) {
        File x86Firefox = new File("c:\\Program Files (x86)\\Mozilla Firefox\\firefox.exe");
        File defaultFirefox = new File("c:\\Program Files\\Mozilla Firefox\\firefox.exe");
        // The x86 path is checked first, so if both installs exist the 32-bit one is launched.
        if (x86Firefox.exists()) {
          browserType = "*firefox " + x86Firefox.getAbsolutePath();
        } else if (defaultFirefox.exists()) {
          browserType = "*firefox " + defaultFirefox.getAbsolutePath();
        } else {
          throw new IllegalStateException("Firefox not found in the normal location.  install firefox or set the 'selenium.firefox.location' property to a value");
        }
      }
    }

    System.out.println("Starting browser:");
    System.out.println("  seleniumPort=" + seleniumPort);
    System.out.println("  url=" + startingUri);
    System.out.println("  browser=" + browserType);

    Selenium browser = new DefaultSelenium("localhost", 
        seleniumPort, 
        browserType, 
        startingUri);
    browser.start();

    return browser;
  }

  /**
   * Close all the running selenium browser processes and shutdown the selenium server.
   * @param browser the selenium client object.
   */
  public static void closeBrowsers(Selenium browser) {
    // The browser session is stopped before the server shuts down.
    browser.stop();
    browser.shutDownSeleniumServer();
  }

}

package com.bradato.app.selenium2base;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.CacheLookup;
import org.openqa.selenium.support.FindBy;
import org.openqa.selenium.support.PageFactory;
import org.openqa.selenium.support.pagefactory.AjaxElementLocatorFactory;
import org.openqa.selenium.support.pagefactory.ElementLocatorFactory;

/**
 * AdminPage for AIE automation.
 */

public class AdminPage {

	private static final String adminUri = "/admin";

	@FindBy(id="system-info")
	@CacheLookup private WebElement sysInfo;

	@FindBy(id="platform-components")
	@CacheLookup private WebElement pComponents;

	@CacheLookup @FindBy(id="platform-components-connectors")
	private WebElement connectors;


	/**
	 * Constructor
	 *
	 * @param dr web driver class
	 * @param aieServerUri URI of the Aie server to test
	 * @param maxTime timeout in seconds for locating elements
	 */
	public AdminPage(final WebDriver dr, final String aieServerUri, final int maxTime) {
		// Navigation comes first. Elements are found lazily on first use and retried for up to
		// maxTime seconds.
		dr.get(aieServerUri + adminUri);

		ElementLocatorFactory factory = new AjaxElementLocatorFactory(dr, maxTime);
		PageFactory.initElements(factory, this);
	}

	/**
	 * Open the System Information folder.
	 *
	 */
	public void expandSysInfoLinks() {
		sysInfo.click();
	}

	/**
	 * Open the Platform Component folder.
	 *
	 */
	public void expandPlatformComponentLinks() {
		pComponents.click();
	}

	/**
	 * Open Connectors page.
	 *
	 */
	public void openConnectorPage() {
		expandPlatformComponentLinks();
		connectors.click();
	}

	/**
	 * Verify that user is on the right page.
	 *
	 * @param pageTitle
	 * @return 		return a true/false value
	 */
	public boolean onRightPage(final String pageTitle) {

		boolean onRightPage = false;
		// Only this exact, case-sensitive title counts. A null title returns false.
		if ("Bradato Active Intelligence Engine (AIE)".equals(pageTitle)) {
			onRightPage = true;
		}
		return onRightPage;

	}

}

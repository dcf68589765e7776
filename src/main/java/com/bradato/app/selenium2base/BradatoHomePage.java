package com.bradato.app.selenium2base;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.CacheLookup;
import org.openqa.selenium.support.FindBy;
import org.openqa.selenium.support.How;
import org.openqa.selenium.support.PageFactory;
import org.openqa.selenium.support.pagefactory.AjaxElementLocatorFactory;
import org.openqa.selenium.support.pagefactory.ElementLocatorFactory;

/**
 * Bradato Home Page.
 *
 */
public class BradatoHomePage {

	private WebDriver driver = null;

	private WebElement q;

    private WebElement btnG;

	@FindBy(how = How.LINK_TEXT, using = "Administrator")
	@CacheLookup private WebElement adminPageLink;

	@FindBy(linkText="Search User")
	@CacheLookup private WebElement simpleSearchUiPageLink;

	@FindBy(linkText="Developer")
	@CacheLookup private WebElement devPage;

	/**
	 * Constructor that takes in browser, Aie server URI, and the timeout.
	 *
	 * @param dr Web driver for the browser
	 * @param aieServerUri URI of the AIE server
	 * @param maxTime timeout in seconds for locating elements
	 */
	public BradatoHomePage(final WebDriver dr, final String aieServerUri, final int maxTime) {
		driver = dr;

		// The page must be loaded before the elements are used. Lookups are lazy and wait up to
		// maxTime seconds on first access.
		driver.get(aieServerUri);

		ElementLocatorFactory factory = new AjaxElementLocatorFactory(driver, maxTime);
		PageFactory.initElements(factory, this);
	}

	/**
	 * Open Administrator page
	 *
	 */
	public void openAdminPage() {
		adminPageLink.click();
	}

	/**
	 * Open Simple Search UI page
	 *
	 */
	public void openSimpleSearchUiPage() {
		if (simpleSearchUiPageLink != null) {
			simpleSearchUiPageLink.click();
		}
	}

	/**
	 * Open Developer page
	 *
	 */
	public void openDeveloperPage() {
		devPage.click();
	}

	/**
	 * Only intended for AIE home page.
	 * This searchFor method should only be used for AIE home page.
	 * For other pages, use the searchFor method in the Search page instead.
	 *
	 * @param searchTerm 	search term
	 */
	public void searchFor(final String searchTerm) {
	    // sendKeys adds to any text already in the box. Call typeSearchTerm and clickOnSearch
	    // separately when a test must act between typing and clicking.
	    q.sendKeys(searchTerm);
	    btnG.click();
	}

	/**
	 * Only intended for AIE home page.
	 * Type search term - used for entering search text BEFORE clicking on the search button.
	 *
	 * @param searchTerm 	search term
	 */
	public void typeSearchTerm(final String searchTerm) {
	    q.sendKeys(searchTerm);
	}

	/**
	 * Only intended for AIE home page.
	 * Click on the search button - used for entering search text AFTER typing in the search term
	 * in the searchBox.
	 */
	public void clickOnSearch() {
	    btnG.click();
	}

}

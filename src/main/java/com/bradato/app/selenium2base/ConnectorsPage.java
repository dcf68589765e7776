package com.bradato.app.selenium2base;

import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;
import org.openqa.selenium.support.FindBy;
import org.openqa.selenium.support.How;
import org.openqa.selenium.support.PageFactory;
import org.openqa.selenium.support.pagefactory.Annotations;
import org.openqa.selenium.support.pagefactory.ElementLocator;
import org.openqa.selenium.support.pagefactory.ElementLocatorFactory;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.Wait;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Class representing the AIE Admin Connectors page, which has Start Connector and Stop Connector buttons.
 *
 */

public class ConnectorsPage {

	/**
	 * These are static and shared by every ConnectorsPage, so the most recently constructed page
	 * sets them for all.
	 */
	private static String connectorName = "";
	private static String connectPageUri = "/admin/connectors";
	private static String connectStarterId = "";

	/**
	 * Method that sets the connector page URI, should you chose to override the default
	 * This allows tests to be written to test this page in other webapps that provide a
	 * connectors page.
	 *
	 * @param cu		the connector page URI
	 */
	public static void setConnectorUri(String cu){
		// Only pages constructed after this call use the new path, because the constructor builds
		// connectorUri from it.
		connectPageUri = cu;
	}

	/**
	 * Getter for the connector URI
	 *
	 * @return A string containing the connect URI
	 */
	public static String getConnectorUri() { return connectorUri; }

	/**
	 * Getter for the connector name variable
	 *
	 * @return the connector name
	 */
	public static String getConnectName() {
		return connectorName;
	}

	/**
	 * Setter for connector name.
	 *
	 * @param cName
	 */
	public static void getConnectName(String cName) {
		connectorName = cName;
	}

	private WebDriver webDriver = new HtmlUnitDriver();
	/**
	 * Stays empty until a ConnectorsPage is constructed; after that it holds aieServerUri plus
	 * connectPageUri.
	 */
	private static String connectorUri = "";
	private final String connectorStatus = "Success";
	public static String EXPEC_ALERT_TEXT = "";
	private static final String CONNECTOR_STARTER_ID="$CONNECTOR_STARTER_ID$";
	private int maxWaitTime = 10;
	private final String cStarterId;


	@FindBy(id=CONNECTOR_STARTER_ID) private WebElement cStarter;

    @FindBy(how = How.ID, using = "ui-dialog-title-msgdialog")
	private static WebElement alertStatus;

	@FindBy(how = How.ID, using = "msgdialogtxt")
    private static WebElement alertText;

    @FindBy(how = How.CLASS_NAME, using = "ui-button-text")
	private static WebElement okButton;

    @FindBy(xpath = "//div[@id='connectors']/div/table/tbody/tr[2]")
    private WebElement connectors;


	/**
	 * Constructor
	 *
	 * @param dr			Browser driver
	 * @param aieServerUri  server URI
	 * @param cName			connector name
	 * @param maxTime		timeout in seconds for locating elements
	 */
	public ConnectorsPage(final WebDriver dr, final String aieServerUri, final String cName, final int maxTime) {

		connectorName = cName;
		// For connector "foo" this gives "foo started", which alertTextDisplayed compares ignoring
		// case.
		EXPEC_ALERT_TEXT = connectorName + " started";
		connectStarterId = "connectorName-" + connectorName + "-start";
		// Must be set before initElements, because ConnectorAnnotations reads cStarterId while the
		// locators are built.
		cStarterId = connectStarterId;

		connectorUri = aieServerUri + connectPageUri;

		webDriver = dr;
		webDriver.get(connectorUri);

		// A custom factory is used so ConnectorAnnotations can replace the placeholder id.
		ElementLocatorFactory factory = new ConnectorLocatorFactory(webDriver, maxTime);
		PageFactory.initElements(factory, this);
		// maxWaitTime is never below 10 seconds. It only governs the window and pop-up waits;
		// element lookups use maxTime.
		if (maxTime > maxWaitTime) {
			maxWaitTime = maxTime;
		}

	}

	/**
	 * Start the connector.
	 *
	 */
	public void start() {
		cStarter.click();
	}


	/**
	 * Check if the start connector run is successful.
	 *
	 * @return  true or false
	 */
	public boolean startSuccessful() {
		return alertStatus.getText().equalsIgnoreCase(connectorStatus);
	}

	/**
	 * Verify that the expected alert text is displayed on the pop-up window after clicking on the start connector button.
	 *
	 * @return  a true/false value
	 */
	public boolean alertTextDisplayed() {
		return alertText.getText().equalsIgnoreCase(EXPEC_ALERT_TEXT);
	}


	/**
	 * Click on the close button on the Alert Window.
	 *
	 */
	public void closeAlertWindow () {
		okButton.click();
	}


	public void waitForNewWindow(final WebDriver dr, final Set<String> handles) {
		// Throws a TimeoutException if no window opens or closes within maxWaitTime seconds.
		WebDriverWait wait = new WebDriverWait(dr, maxWaitTime);
		  wait.until(newWindowOpened(handles));
	}

	public ExpectedCondition<String> newWindowOpened(final Set<String> handles) {
	    return new ExpectedCondition<String>() {
	      @Override
		public String apply(final WebDriver driver) {
	        Set<String> current = driver.getWindowHandles();
	        // Returning null keeps WebDriverWait polling until the handle count changes.
	        if (current.size() == handles.size()) {
	          return null;
	        }
	        // Returns one handle present in only one of the two sets, whether it was opened or
	        // closed.
	        Sets.SetView<String> diff = Sets.symmetricDifference(handles, current);
	        return diff.iterator().next();
	      }
	    };
	}

	public void waitForPopUp(final WebDriver dr) {
		// Sets the driver-wide implicit wait for every later lookup on dr; it does not wait
		// itself.
		dr.manage().timeouts().implicitlyWait(maxWaitTime, TimeUnit.SECONDS);
	}


	/**
	 * Get all the connector ids
	 * @return 		return a list of connector ids
	 */
	public List<String> getConnectorIDs () {

		List<String> idList = new ArrayList<String>();
		// XPath substring is 1-based, so for a 20-character id it takes characters 15 to 20, the
		// last six, matched against "-start". There is no wait here, and no match gives an empty
		// list.
		List<WebElement> starters = webDriver.findElements(
				By.xpath("//*[starts-with(@id, 'connectorName-') and substring(@id, string-length(@id) - 5) = '-start']"));
		for (WebElement starter: starters) {
			idList.add(starter.getAttribute("id"));
		}
		 return idList;
	}


/**
 * Inner, not static, so its locators can reach this page's cStarterId.
 */
private class ConnectorLocatorFactory implements ElementLocatorFactory {
	    private final int timeOutInSeconds;
	    private final WebDriver driver;

	    public ConnectorLocatorFactory(final WebDriver driver, final int timeOutInSeconds) {
	      this.driver = driver;
	      this.timeOutInSeconds = timeOutInSeconds;
	    }

	    @Override
	    public ElementLocator createLocator(final Field field) {
	      return new ConnectorElementLocator(driver, field, timeOutInSeconds);
	    }
	  }

private class ConnectorElementLocator implements ElementLocator {
	    private final WebDriver driver;
	    private final int timeOutInSeconds;
	    private final By by;

	    public ConnectorElementLocator(final WebDriver driver, final Field field, final int timeOutInSeconds) {
	      this.driver = driver;
	      this.timeOutInSeconds = timeOutInSeconds;
	      ConnectorAnnotations annotations = new ConnectorAnnotations(field);
	      by = annotations.buildBy();
	    }

	    @Override
	    public WebElement findElement() {
	       // WebDriverWait ignores NotFoundException by default, so a missing element is retried
	       // until the timeout.
	       ExpectedCondition<Boolean> e = new ExpectedCondition<Boolean> () {
	          @Override
	          public Boolean apply(final WebDriver d) {
	             d.findElement(by);
	             return true;
	          }
	       };
	       Wait<WebDriver> w = new WebDriverWait(driver, timeOutInSeconds);
	       w.until(e);
	       // Nothing is cached: every field access repeats the wait and then looks the element up
	       // a second time.
	       return driver.findElement(by);
	    }
	  }

	/**
	 * Custom annotations class to deal with the fact that the id cannot be known when the PageFactory.initElements is called
	 *
	 */
	private class ConnectorAnnotations extends Annotations {

		public ConnectorAnnotations(final Field field) {
			super(field);
		}

		@Override
		protected By buildByFromShortFindBy(final FindBy findBy) {
			// Only a short-form id can hold the placeholder. All other locators fall through to
			// the default handling.
			if (!"".equals(findBy.id())) {
				String id = findBy.id();
				if (id.contains(CONNECTOR_STARTER_ID)) {
					id = id.replace(CONNECTOR_STARTER_ID, cStarterId);
					return By.id(id);
				}
			}
			return super.buildByFromShortFindBy(findBy);
		}
	}
}

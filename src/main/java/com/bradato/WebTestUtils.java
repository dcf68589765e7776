package com.bradato;

import com.bradato.service.Platform;
import com.bradato.util.HTTPUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.apache.axis.encoding.Base64;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 *
 * The APIs in this class are provided as a convenience for testing web URIs that don't have an
 * API of their own.
 *
 */
public class WebTestUtils {
  /**
   * Get the stem for our test server. This includes the protocol, host name, and port, but not the
   * application context.
   *
   * @return the base URL for the test server.
   */
  public static String getBaseUrl() {
    // The port comes from the platform. Callers append the application context themselves.
    return "http://localhost:" + Platform.instance.baseport();
  }

  /**
   * The Class HttpStatusException.
   */
  public static class HttpStatusException extends Exception {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -705037150522721832L;

    /** The status code. */
    private int statusCode;

    /** The body. */
    private String body;

    /**
     * Instantiates a new http status exception.
     *
     * @param code the code
     * @param body the body
     */
    public HttpStatusException(int code, String body) {
      // The message joins code and body, e.g. "Status: 404 Not found".
      super("Status: " + code + " " + body);
      this.statusCode = code;
      this.body = body;
    }

    /**
     * Gets the status code.
     *
     * @return the status code
     */
    public int getStatusCode() {
      return statusCode;
    }

    /**
     * Sets the status code.
     *
     * @param statusCode the new status code
     */
    public void setStatusCode(int statusCode) {
      this.statusCode = statusCode;
    }

    /**
     * Gets the body.
     *
     * @return the body
     */
    public String getBody() {
      return body;
    }

    /**
     * Sets the body.
     *
     * @param body the new body
     */
    public void setBody(String body) {
      this.body = body;
    }
  }

  /**
   * Logs a user into the search application via HTTP and returns the session ID for this
   * connection.
   * 
   * @param loginPostUri
   *          the address to POST the username and password to
   * @param username
   *          the username to authenticate against
   * @param password
   *          the user's password
   * @return the session ID for this new connection
   * @throws Exception
   *           the exception
   */
  public static String login(String loginPostUri, String username, String password)
      throws Exception {
    // Credentials are given both to the client and in the form body posted below. j_username and
    // j_password are the standard Java EE form-login field names.
    try (CloseableHttpClient c = HTTPUtils.singleUseClient(username, password)) {
      HttpPost post = new HttpPost(loginPostUri);
      List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
      nvps.add(new BasicNameValuePair("j_username", username));
      nvps.add(new BasicNameValuePair("j_password", password));
      post.setEntity(new UrlEncodedFormEntity(nvps));
      try (CloseableHttpResponse resp = c.execute(post)) {
        String sessionId = "";

        // Success is judged only by the presence of a Set-Cookie header, whatever the status code.
        // Only the first such header is read, so the session cookie must come first. With no
        // cookie, the status and body go into the exception.
        if (resp.getHeaders("Set-Cookie").length > 0) {
          sessionId = resp.getHeaders("Set-Cookie")[0].getValue();
          // keep only the name=value part of the cookie
          int end = sessionId.indexOf(";");
          if (end >= 0) {
            // For example, "JSESSIONID=abc; Path=/site" becomes "JSESSIONID=abc". That is the form
            // the Cookie header in the other helpers expects.
            sessionId = sessionId.substring(0, end);
          }
          return sessionId;
        } else {
          throw new HttpStatusException(resp.getStatusLine().getStatusCode(),
              EntityUtils.toString(resp.getEntity()));
        }
      }
    }
  }

  /**
   * This methods makes a request with a previously returned sessionId to a search or browse
   * servlet, for example to: http://localhost:17000/site/browse.
   * 
   * @param uri
   *          the URI for the browse servlet
   * @param sessionId
   *          the session ID for the connection
   * @return the response body of the request
   * @throws Exception
   *           the exception
   */
  public static String requestWithSessionId(String uri, String sessionId) throws Exception {
    try (CloseableHttpClient c = HTTPUtils.singleUseClient()) {
      HttpGet get = new HttpGet(uri);
      // A null or empty session ID sends the request without any Cookie header.
      if ((sessionId != null) && !sessionId.equals("")) {
        get.addHeader("Cookie", sessionId);
      }
      try (CloseableHttpResponse resp = c.execute(get)) {
        // The body is returned whatever the status code.
        return EntityUtils.toString(resp.getEntity());
      }
    }
  }

  /**
   * Logs a client out of the system by issuing a logout request for a connection with the given
   * sessionId.
   * 
   * @param logoutUri
   *          the URI for the logout servlet
   * @param sessionId
   *          the session ID for the connection
   * @return true, if successful; false, otherwise
   * @throws Exception
   *           the exception
   */
  public static boolean logout(String logoutUri, String sessionId) throws Exception {
    try (CloseableHttpClient c = HTTPUtils.singleUseClient()) {
      HttpGet get = new HttpGet(logoutUri);
      // The header is added as given, with no check for null or empty.
      get.addHeader("Cookie", sessionId);
      try (CloseableHttpResponse resp = c.execute(get)) {
        // Only 200 counts as success; any other status, including other 2xx codes, gives false.
        return resp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK;
      }
    }
  }

  /**
   * Call a URI with basic authentication.
   * <p>
   * 
   *
   * @param uri
   *          the uri to call.
   * @param username
   *          the username.
   * @param password
   *          the password.
   * @return the string.
   * @throws Exception
   *           the exception.
   */
  public static String requestWithBasicCredentials(String uri, String username, String password)
      throws Exception {
    try (CloseableHttpClient c = HTTPUtils.singleUseClient(username, password)) {
      // The Authorization header is set directly, so credentials go out on the first request
      // rather than after a challenge. For "bob" and "secret" the header is "Basic
      // Ym9iOnNlY3JldA==". Characters outside ISO-8859-1 are encoded as '?'.
      String auth = username + ":" + password;
      HttpGet get = new HttpGet(uri);
      get.addHeader("User-Agent", "XmlBasedAuthenticationWebAppTest");
      get.addHeader("Authorization", "Basic " + Base64.encode(auth.getBytes(Charset.forName("ISO-8859-1"))));
      try (CloseableHttpResponse resp = c.execute(get)) {
        return EntityUtils.toString(resp.getEntity());
      }
    }
  }

  /**
   * Call a URI with basic authentication and return the HTTP status code.
   *
   * @param uri
   *          the uri to call.
   * @param username
   *          the username.
   * @param password
   *          the password.
   * @return the HTTP status code.
   * @throws Exception
   *           the exception.
   */
  public static int requestStatusWithBasicCredentials(String uri, String username, String password)
      throws Exception {
    try (CloseableHttpClient c = HTTPUtils.singleUseClient(username, password)) {
      String auth = username + ":" + password;
      HttpGet get = new HttpGet(uri);
      get.addHeader("User-Agent", "XmlBasedAuthenticationWebAppTest");
      get.addHeader("Authorization", "Basic " + Base64.encode(auth.getBytes(Charset.forName("ISO-8859-1"))));
      try (CloseableHttpResponse resp = c.execute(get)) {
        // Only the status is used; the body is not read.
        return resp.getStatusLine().getStatusCode();
      }
    }
  }
  
  /**
   * Performs a get to the given URL and returns the response body.
   * @param url the URL
   * @param username the username if any.
   * @param password the username if any.
   * @return the body.
   * @throws IOException if an IOException occurs.
   * @throws HttpStatusException if the status code isn't 200.
   */
  public static String getAsText(String url, String username, String password) throws IOException, HttpStatusException {
    try (CloseableHttpClient c = HTTPUtils.singleUseClient(username, password)) {
      // A null username or password is concatenated as the text "null", so a header is always
      // sent.
      String auth = username + ":" + password;
      HttpGet get = new HttpGet(url);
      get.addHeader("User-Agent", "XmlBasedAuthenticationWebAppTest");
      get.addHeader("Authorization", "Basic " + Base64.encode(auth.getBytes(Charset.forName("ISO-8859-1"))));
      try (CloseableHttpResponse resp = c.execute(get)) {

        // The body is read before the status check so an error body can be carried in the
        // exception.
        String res = EntityUtils.toString(resp.getEntity());

        if (resp.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
          return res;
        } else {
          throw new HttpStatusException(resp.getStatusLine().getStatusCode(), res);
        }
      }
    }
  }

  /**
   * Call a URI with basic authentication and assert that it has the http response we expect.
   * <p>
   * 
   *
   * @param url
   *          the uri to call.
   * @param realm
   *          the realm - not used.
   * @param user
   *          the username.
   * @param password
   *          the password.
   * @param expectedHttpResponse
   *          the expected http response.
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public final static void assertHttpResponse(URL url, String realm, String user, String password, int expectedHttpResponse
      ) throws IOException {
    try {
      try (CloseableHttpClient c = HTTPUtils.singleUseClient(user, password)) {
        // A URL that is not a valid URI, e.g. one with an unescaped space, fails here. The
        // resulting URISyntaxException is rethrown as IOException below.
        HttpGet get = new HttpGet(url.toURI());
        String auth = user + ":" + password;
        get.addHeader("User-Agent", "XmlBasedAuthenticationWebAppTest");
        get.addHeader("Authorization", "Basic " + Base64
            .encode(auth.getBytes(Charset.forName("ISO-8859-1"))));
        try (CloseableHttpResponse resp = c.execute(get)) {
          Assert.assertEquals(
              "Expected HTTP response " + expectedHttpResponse + " but got "
                  + resp.getStatusLine().getStatusCode() + ": " + resp.getStatusLine()
                      .getReasonPhrase(),
              expectedHttpResponse,
              resp.getStatusLine().getStatusCode());
        }
      }
    } catch(URISyntaxException ex) {
      throw new IOException(ex);
    }
  }

  /**
   * Call a URI with basic authentication and assert that it has the http response body we expect.
   * 
   * @param url
   *          the uri to call.
   * @param realm
   *          the realm - not used.
   * @param user
   *          the username.
   * @param password
   *          the password.
   * @param expectedHttpResponseBody
   *          the expected http response body.
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public final static void assertHttpResponseBody(URL url, String realm, String user, String password, String expectedHttpResponseBody
      ) throws IOException {
    try {
      try (CloseableHttpClient c = HTTPUtils.singleUseClient(user, password)) {
        HttpGet get = new HttpGet(url.toURI());
        String auth = user + ":" + password;
        get.addHeader("User-Agent", "XmlBasedAuthenticationWebAppTest");
        get.addHeader("Authorization", "Basic " + Base64
            .encode(auth.getBytes(Charset.forName("ISO-8859-1"))));
        try (CloseableHttpResponse resp = c.execute(get)) {
          // The comparison is exact, with no trimming or normalising of whitespace.
          Assert.assertEquals(EntityUtils.toString(resp.getEntity()), expectedHttpResponseBody);
        }
      }
    } catch(URISyntaxException ex) {
      throw new IOException(ex);
    }
  }

  /**
   * A method for making a request without a session ID to an existing connection to a search or
   * browse servlet.
   * 
   * @param uri
   *          the URI for the connection
   * @return the response body of the request
   * @throws Exception
   *           the exception
   */
  public static String requestWithoutSessionId(String uri) throws Exception {
    // Both resources share one try block and close in reverse order: the response first, then the
    // client.
    try (CloseableHttpClient c = HTTPUtils.singleUseClient();
        CloseableHttpResponse resp = c.execute(new HttpGet(uri));) {
      return EntityUtils.toString(resp.getEntity());
    }
  }
}

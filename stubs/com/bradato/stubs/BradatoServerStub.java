/*
 * STAND-IN for the Bradato server, which is not part of this module. It answers a Ping posted
 * to /admin (in the XMLSerializer form that MessageUtils sends) with a PingResponse, and serves
 * the plainest pages that hold what the Selenium page objects of com.bradato.app.selenium2base
 * look up: the home page, /admin and /admin/connectors. It runs no engine and no connector.
 */
package com.bradato.stubs;

import com.bradato.sdk.admin.Ping;
import com.bradato.sdk.admin.PingResponse;
import com.bradato.util.IOUtils;
import com.bradato.util.XMLSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Usage: BradatoServerStub PORT [CONNECTOR_NAME...]
 */
public class BradatoServerStub {

  static final String TITLE = "Bradato Active Intelligence Engine (AIE)";

  private final HttpServer server;
  private final List<String> connectors;

  public BradatoServerStub(int port, String... connectors) throws IOException {
    this.connectors = Arrays.asList(connectors);
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        if (path.equals("/admin") && exchange.getRequestMethod().equals("POST")) {
          answerPing(exchange);
        } else if (path.equals("/")) {
          reply(exchange, 200, "text/html", homePage());
        } else if (path.equals("/admin")) {
          reply(exchange, 200, "text/html", adminPage());
        } else if (path.equals("/admin/connectors")) {
          reply(exchange, 200, "text/html", connectorsPage(query));
        } else {
          reply(exchange, 200, "text/html", page(path, "<p id=\"request\">" + path + (query == null ? "" : "?" + query) + "</p>"));
        }
      }
    });
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  private void answerPing(HttpExchange exchange) throws IOException {
    Object request;
    try {
      request = XMLSerializer.getInstance().deserialize(IOUtils.readAsText(exchange.getRequestBody()));
    } catch (Exception e) {
      request = e;
    }
    if (request instanceof Ping) {
      reply(exchange, 200, "text/xml", XMLSerializer.getInstance().serialize(new PingResponse()));
    } else {
      reply(exchange, 400, "text/plain", "expected a Ping, got " + request);
    }
  }

  private static String page(String title, String body) {
    return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
  }

  private static String homePage() {
    return page(TITLE, "<a href=\"/admin\">Administrator</a> <a href=\"/search\">Search User</a> "
        + "<a href=\"/developer\">Developer</a>"
        + "<form action=\"/search\" method=\"get\"><input type=\"text\" id=\"q\" name=\"q\"/>"
        + "<input type=\"submit\" id=\"btnG\" name=\"btnG\" value=\"Search\"/></form>");
  }

  private static String adminPage() {
    return page(TITLE, "<a href=\"#\" id=\"system-info\">System Information</a>"
        + "<a href=\"#\" id=\"platform-components\">Platform Components</a>"
        + "<a href=\"/admin/connectors\" id=\"platform-components-connectors\">Connectors</a>");
  }

  /**
   * The connectors table; after a start (query started=NAME) the message dialog too.
   */
  private String connectorsPage(String query) {
    StringBuilder body = new StringBuilder("<div id=\"connectors\"><div><table><tbody><tr><th>Connector</th><th>Action</th></tr>");
    for (String name : connectors) {
      body.append("<tr><td>").append(name).append("</td><td><a href=\"/admin/connectors?started=").append(name)
          .append("\" id=\"connectorName-").append(name).append("-start\">Start</a></td></tr>");
    }
    body.append("</tbody></table></div></div>");
    if (query != null && query.startsWith("started=") && connectors.contains(query.substring(8))) {
      body.append("<div id=\"msgdialog-box\"><span id=\"ui-dialog-title-msgdialog\">Success</span>")
          .append("<div id=\"msgdialogtxt\">").append(query.substring(8)).append(" started</div>")
          .append("<a href=\"/admin/connectors\"><span class=\"ui-button-text\">Ok</span></a></div>");
    }
    return page("Connectors", body.toString());
  }

  private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }

  public static void main(String[] args) throws IOException {
    BradatoServerStub stub = new BradatoServerStub(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    stub.start();
    System.out.println("Bradato server stand-in listening on http://localhost:" + stub.getPort() + "/");
  }
}

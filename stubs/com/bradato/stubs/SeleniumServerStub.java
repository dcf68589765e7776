/*
 * STAND-IN for the Selenium RC server, which is not served here. It answers the commands that
 * com.bradato.SeleniumTestUtils sends through com.thoughtworks.selenium.DefaultSelenium:
 * getNewBrowserSession, testComplete and shutDownSeleniumServer. It starts no browser.
 */
package com.bradato.stubs;

import com.bradato.util.IOUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Usage: SeleniumServerStub [PORT], 4444 by default: the port that SeleniumTestUtils names.
 */
public class SeleniumServerStub {

  private final HttpServer server;
  private final Set<String> sessions = ConcurrentHashMap.newKeySet();
  private final CountDownLatch shutDown = new CountDownLatch(1);

  public SeleniumServerStub(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/selenium-server/driver/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        String form = IOUtils.readAsText(exchange.getRequestBody());
        if (exchange.getRequestURI().getRawQuery() != null) {
          form = exchange.getRequestURI().getRawQuery() + "&" + form;
        }
        reply(exchange, answer(parse(form)));
      }
    });
  }

  public void start() {
    server.start();
  }

  /**
   * @return the ids of the browser sessions open now
   */
  public Set<String> getSessions() {
    return sessions;
  }

  /**
   * Waits until a client has asked the server to shut down.
   */
  public void awaitShutDown() throws InterruptedException {
    shutDown.await();
  }

  private String answer(Map<String, String> params) {
    String cmd = params.get("cmd");
    if ("getNewBrowserSession".equals(cmd)) {
      String id = UUID.randomUUID().toString().replace("-", "");
      sessions.add(id);
      return "OK," + id;
    } else if ("testComplete".equals(cmd)) {
      return sessions.remove(params.get("sessionId")) ? "OK" : "ERROR: unknown session " + params.get("sessionId");
    } else if ("shutDownSeleniumServer".equals(cmd)) {
      shutDown.countDown();
      return "OK";
    }
    // Other commands, such as open or click, which the Selenium RC server carries out, get this
    // error from the stub.
    return "ERROR: unknown command " + cmd;
  }

  private void reply(HttpExchange exchange, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
    if (shutDown.getCount() == 0) {
      server.stop(0);
    }
  }

  private static Map<String, String> parse(String form) throws IOException {
    Map<String, String> params = new HashMap<String, String>();
    for (String pair : form.split("&")) {
      String[] kv = pair.split("=", 2);
      if (kv.length == 2) {
        params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
      }
    }
    return params;
  }

  public static void main(String[] args) throws Exception {
    SeleniumServerStub stub = new SeleniumServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 4444);
    stub.start();
    System.out.println("Selenium RC server stand-in listening");
    stub.awaitShutDown();
  }
}

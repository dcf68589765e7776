package com.bradato.test;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class PortForwarderTest {

  @Test
  public void bytesReachTheDestinationAndTheAnswerComesBack() throws Exception {
    final ServerSocket echo = new ServerSocket(0);
    Thread echoThread = new Thread() {
      @Override
      public void run() {
        try (Socket s = echo.accept()) {
          byte[] buf = new byte[1024];
          for (int n = s.getInputStream().read(buf); n >= 0; n = s.getInputStream().read(buf)) {
            s.getOutputStream().write(buf, 0, n);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    echoThread.start();
    int listenPort;
    try (ServerSocket free = new ServerSocket(0)) {
      listenPort = free.getLocalPort();
    }
    PortForwarder pf = new PortForwarder(listenPort, "localhost", echo.getLocalPort());
    pf.start();
    Socket client = connect(listenPort);
    OutputStream out = client.getOutputStream();
    out.write("hello through the forwarder\n".getBytes("UTF-8"));
    out.flush();
    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
    assertEquals("hello through the forwarder", in.readLine());
    client.close();
    echoThread.join(10000);
    pf.stop();
    echo.close();
  }

  private static Socket connect(int port) throws Exception {
    for (int i = 0; ; i++) {
      try {
        return new Socket("localhost", port);
      } catch (java.net.ConnectException e) {
        if (i > 100) {
          throw e;
        }
        Thread.sleep(50);
      }
    }
  }
}

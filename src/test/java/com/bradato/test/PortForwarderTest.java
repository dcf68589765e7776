/*
 * Tests for a TCP forwarder built from a listening port and a destination host and port, checked
 * only through plain sockets. Each test picks a listening port with freePort, starts the
 * forwarder, connects through connect, and stops the forwarder at the end. The tests expect three
 * things: bytes travel both ways, a refused destination closes only the client that caused it, and
 * stop returns within ten seconds, closing both idle relayed connections and the listener. connect
 * retries because the listener may not be bound yet when start returns.
 */
package com.bradato.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class PortForwarderTest {

  @Test
  public void bytesReachTheDestinationAndTheAnswerComesBack() throws Exception {
    // Port 0 lets the system choose the echo port; the thread serves exactly one accepted
    // connection, writing back each chunk it reads.
    final ServerSocket echo = new ServerSocket(0);
    Thread echoThread = new Thread() {
      @Override
      public void run() {
        try (Socket s = echo.accept()) {
          byte[] buf = new byte[1024];
          // read gives -1 at end of stream, so the loop ends only once the forwarder closes its
          // side toward the echo server.
          for (int n = s.getInputStream().read(buf); n >= 0; n = s.getInputStream().read(buf)) {
            s.getOutputStream().write(buf, 0, n);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    echoThread.start();
    int listenPort = freePort();
    PortForwarder pf = new PortForwarder(listenPort, "localhost", echo.getLocalPort());
    pf.start();
    // Right after start the listener may still be refused, hence the retrying helper.
    Socket client = connect(listenPort);
    OutputStream out = client.getOutputStream();
    out.write("hello through the forwarder\n".getBytes("UTF-8"));
    out.flush();
    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
    assertEquals("hello through the forwarder", in.readLine());
    client.close();
    // The echo thread ends only after the client's close has been passed on to the destination;
    // the ten-second bound keeps the test from hanging.
    echoThread.join(10000);
    pf.stop();
    echo.close();
  }

  @Test
  public void aRefusedDestinationEndsOnlyThatConnection() throws Exception {
    int listenPort = freePort();
    // Nothing listens on destPort yet, so the forwarder's connection to it is refused.
    int destPort = freePort();
    PortForwarder pf = new PortForwarder(listenPort, "localhost", destPort);
    pf.start();
    try (Socket refused = connect(listenPort)) {
      refused.setSoTimeout(10000);
      // -1 shows the forwarder closed this client after the refusal; the timeout turns a hang into
      // an exception instead.
      assertEquals(-1, refused.getInputStream().read());
    }
    // Binding destPort now and connecting again shows the listener survived the failed connection.
    try (ServerSocket dest = new ServerSocket(destPort); Socket client = connect(listenPort);
        Socket accepted = dest.accept()) {
      accepted.getOutputStream().write('x');
      assertEquals('x', client.getInputStream().read());
    }
    pf.stop();
  }

  @Test
  public void stopEndsAnIdleConnectionAndTheListener() throws Exception {
    int listenPort = freePort();
    try (ServerSocket dest = new ServerSocket(0)) {
      final PortForwarder pf = new PortForwarder(listenPort, "localhost", dest.getLocalPort());
      pf.start();
      Socket client = connect(listenPort);
      client.setSoTimeout(10000);
      Socket accepted = dest.accept();
      // This round trip makes sure the relay for this connection exists before stop, leaving it
      // idle but open.
      client.getOutputStream().write('x');
      assertEquals('x', accepted.getInputStream().read());
      // stop runs on its own thread so that a hanging stop shows up as a live thread after the
      // join rather than a blocked test.
      Thread stopper = new Thread() {
        @Override
        public void run() {
          try {
            pf.stop();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      };
      stopper.start();
      stopper.join(10000);
      assertFalse("stop hangs", stopper.isAlive());
      assertEquals(-1, client.getInputStream().read());
      client.close();
      accepted.close();
      try {
        // A refused connection is the expected outcome here; a successful connect means the
        // listener is still open.
        new Socket("localhost", listenPort).close();
        fail("still listening after stop");
      } catch (ConnectException e) {
        // closed
      }
    }
  }

  private static int freePort() throws Exception {
    try (ServerSocket free = new ServerSocket(0)) {
      return free.getLocalPort();
    }
  }

  private static Socket connect(int port) throws Exception {
    // Only ConnectException is retried, up to 102 attempts with 50 ms between them (about 5 s),
    // before the last exception is thrown.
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

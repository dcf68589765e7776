package com.bradato.test;

import com.bradato.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Forwards ports.
 */
public class PortForwarder {

  private final int listenPort;
  private final String destinationHost;
  private final int destinationPort;
  /**
   * Read by the accept and copy threads, and cleared by stop; volatile so they see the change.
   */
  private volatile boolean running = true;
  private volatile boolean printToStdErr = false;
  private List<SocketWorkerThread> threads = new ArrayList<SocketWorkerThread>();
  private Object mutex = new Object();
  private volatile Thread serverThread = null;
  /**
   * Set by the server thread so stop can close it from another thread.
   */
  private volatile ServerSocket serverSocket = null;

  /**
   * Constructor.
   *
   * @param listenPort
   * @param destinationHost
   * @param destinationPort
   */
  public PortForwarder(int listenPort, String destinationHost, int destinationPort) {
    this.listenPort = listenPort;
    this.destinationHost = destinationHost;
    this.destinationPort = destinationPort;
  }

  /**
   * Start the server process.
   * @throws IOException
   *
   */
  public void start() throws IOException {
    serverThread = new Thread() {

      @Override
      public void run() {
        ServerSocket ss = null;
        try {
          ss = new ServerSocket(listenPort);
          serverSocket = ss;

          // accept blocks, so running is seen only between connections; stop closing the server
          // socket makes accept throw, which ends this loop.
          while (running) {
            Socket source = ss.accept();
            Socket dest;
            try {
              dest = new Socket(destinationHost, destinationPort);
            } catch (IOException e) {
              // only this connection fails: the listener goes on
              e.printStackTrace();
              source.close();
              continue;
            }
            SocketWorkerThread swt = new SocketWorkerThread(source, dest);
            swt.start();
            // The worker is started before it is listed; the list is guarded by mutex because stop
            // walks it from another thread.
            synchronized (mutex) {
              threads.add(swt);
            }
          }
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          try {
            if (ss != null) {
              ss.close();
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    };
    serverThread.start();
  }

  /**
   * Stop the port forwarder.
   *
   * @throws InterruptedException
   */
  public void stop() throws InterruptedException {
    this.running = false;
    IOUtils.close(serverSocket);
    // Closing both sockets first unblocks the copy threads' reads, so join can return.
    synchronized (mutex) {
      for (SocketWorkerThread swt : threads) {
        IOUtils.close(swt.source);
        IOUtils.close(swt.dest);
        swt.join();
      }
    }
  }

  /**
   * Worker thread.
   */
  private class SocketWorkerThread extends Thread {
    private final Socket source;
    private final Socket dest;

    /**
     * Constructor.
     *
     * @param s
     * @param d
     */
    public SocketWorkerThread(Socket s, Socket d) {
      this.source = s;
      this.dest = d;
    }

    @Override
    public void run() {
      try {
        // One thread per direction, so data flows both ways at once.
        Thread t1 = new StreamCopyingThread(source.getInputStream(), dest.getOutputStream(), dest);
        Thread t2 = new StreamCopyingThread(dest.getInputStream(), source.getOutputStream(), source);

        t1.start();
        t2.start();

        t1.join();
        t2.join();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (InterruptedException e) {
        e.printStackTrace();
      } finally {
        IOUtils.close(source);
        IOUtils.close(dest);
      }

    }
  }

  /**
   * Reads/writes data.
   */
  private class StreamCopyingThread extends Thread {
    private final InputStream in;
    private final OutputStream out;
    private final Socket to;

    /**
     * Constructor.
     *
     * @param in
     * @param out
     * @param to the socket that out writes to
     */
    public StreamCopyingThread(InputStream in, OutputStream out, Socket to) {
      this.in = in;
      this.out = out;
      this.to = to;
    }

    @Override
    public void run() {
      byte[] buf = new byte[65536];
      try {
        // running is checked only between reads; a blocked read ends only when its socket is
        // closed.
        while (running) {
          int len = in.read(buf);
          if (len == -1) { // EOF: pass it on, the answer may still come back
            to.shutdownOutput();
            return;
          }

          if (printToStdErr) {
            // Both directions write to the same stream, so their bytes may interleave.
            System.err.write(buf, 0, len);
          }
          out.write(buf, 0, len);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      // stopped or failed: close both sockets, which also ends the copy the other way
      IOUtils.close(in);
      IOUtils.close(out);
    }
  }

  /**
   * Main.
   *
   * @param args
   * @throws IOException
   */
  public static void main(String[] args) throws IOException {
    // The server thread is not a daemon, so the JVM keeps running after main returns.
    PortForwarder pf = new PortForwarder(8080, "dev.example", 80);
    pf.start();
  }

  /**
   *
   * @return true if printing to standard error stream
   */
  public boolean isPrintToStdErr() {
    return printToStdErr;
  }

  /**
   * Set to true to print all of the data to the standard error stream.
   *
   * @param printToStdErr
   */
  public void setPrintToStdErr(boolean printToStdErr) {
    this.printToStdErr = printToStdErr;
  }

}

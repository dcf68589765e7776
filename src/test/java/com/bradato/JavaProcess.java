/*
 * Starts a child JVM with the current java.home and class path and feeds it standard input. It
 * collects the child's output and exit code into an immutable result. start builds and launches
 * the command line, and run adds the input, the two stream readers and the one-minute limit.
 */
package com.bradato;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class in a child JVM on the test class path, as its users run it.
 */
public class JavaProcess {

  public final int exitCode;
  public final byte[] stdout;
  public final String stderr;

  private JavaProcess(int exitCode, byte[] stdout, String stderr) {
    this.exitCode = exitCode;
    this.stdout = stdout;
    this.stderr = stderr;
  }

  public String out() {
    // Decodes the output with the platform's default charset.
    return new String(stdout);
  }

  public static Process start(File dir, List<String> jvmArgs, String mainClass, String... args) throws IOException {
    List<String> cmd = new ArrayList<String>();
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    // JVM options must come before the main class, because anything after it reaches the program
    // as arguments.
    cmd.addAll(jvmArgs);
    cmd.add(mainClass);
    cmd.addAll(Arrays.asList(args));
    // A null dir keeps the current working directory.
    return new ProcessBuilder(cmd).directory(dir).start();
  }

  /**
   * Runs the class with the given standard input, and waits at most a minute for it to end.
   */
  public static JavaProcess run(File dir, byte[] stdin, List<String> jvmArgs, String mainClass, String... args)
      throws Exception {
    Process p = start(dir, jvmArgs, mainClass, args);
    // Both streams are read on their own threads from the start, so the child cannot block on a
    // full pipe while run waits for it.
    Drain out = new Drain(p.getInputStream());
    Drain err = new Drain(p.getErrorStream());
    p.getOutputStream().write(stdin);
    // Closing stdin lets a child that reads to end of input finish.
    p.getOutputStream().close();
    if (!p.waitFor(60, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      throw new AssertionError(mainClass + " did not end");
    }
    // Joining the readers makes sure all output has been copied before the buffers are read; the
    // child's exit alone does not guarantee that.
    out.join();
    err.join();
    return new JavaProcess(p.exitValue(), out.bytes.toByteArray(), err.bytes.toString());
  }

  public static JavaProcess run(byte[] stdin, String mainClass, String... args) throws Exception {
    // Runs in the current directory with no JVM options.
    return run(null, stdin, new ArrayList<String>(), mainClass, args);
  }

  /**
   * Reads a stream to its end.
   */
  private static class Drain extends Thread {
    private final InputStream in;
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    Drain(InputStream in) {
      this.in = in;
      // The thread starts itself in the constructor, so reading begins as soon as the Drain
      // exists.
      start();
    }

    @Override
    public void run() {
      byte[] buf = new byte[8192];
      try {
        // read returns -1 at end of stream, which ends the loop.
        for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
          bytes.write(buf, 0, n);
        }
      } catch (IOException e) {
        // the process ended
      }
    }
  }
}

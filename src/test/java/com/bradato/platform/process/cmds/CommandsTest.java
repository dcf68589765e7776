/*
 * Checks the small command-line programs by running each one in a separate Java process and
 * reading its exit code, stdout and stderr. SimpleCommandLine reads a framed call from stdin.
 * Fibonacci's "write" output is fed back into its "read" and "rw" modes. Cat echoes its input
 * until Control-D. Cat's own embedded test is also run through JUnitCore.
 */
package com.bradato.platform.process.cmds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradato.JavaProcess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class CommandsTest {

  private static byte[] call(String... args) {
    // Frames a call the way SimpleCommandLine reads it: start marker, the word "run", the argument
    // count, one argument per line, end marker.
    StringBuilder sb = new StringBuilder("BRADATO_CALL_START\nrun\n" + args.length + "\n");
    for (String arg : args) {
      sb.append(arg).append('\n');
    }
    return sb.append("BRADATO_CALL_END\n").toString().getBytes();
  }

  @Test
  public void simpleCommandLineAnswersACall() throws Exception {
    JavaProcess p = JavaProcess.run(call("-stdout", "hello", "-stderr", "oops", "-state", "busy",
        "-return", "done", "tag=one,broken,=x,other=two", "-exit", "3"), SimpleCommandLine.class.getName());
    assertEquals(Arrays.asList("hello", "BRADATO_STATE: busy", "BRADATO_RETURN_START", "done", "tag=one", "other=two",
        "BRADATO_RETURN_END"), Arrays.asList(p.out().split("\n")));
    assertEquals("oops\n", p.stderr);
    assertEquals(3, p.exitCode);
  }

  @Test
  public void simpleCommandLineRefusesACallWithoutStart() throws Exception {
    // Without the start marker the program must reject the first line, write nothing to stdout and
    // exit with code 1.
    JavaProcess p = JavaProcess.run("run\n1\n-stdout\nx\n".getBytes(), SimpleCommandLine.class.getName());
    assertTrue(p.stderr, p.stderr.contains("Expected stdin line [BRADATO_CALL_START] but got [run]"));
    assertEquals("", p.out());
    assertEquals(1, p.exitCode);
  }

  @Test
  public void fibonacciWriteFeedsReadAndReadWrite() throws Exception {
    JavaProcess write = JavaProcess.run(new byte[0], Fibonacci.class.getName(), "write", "20");
    // The value stream written by "write" is read back and checked by "read"; a mismatch would
    // appear in stderr as "expected != actual".
    JavaProcess read = JavaProcess.run(write.stdout, Fibonacci.class.getName(), "read", "20");
    assertFalse(read.stderr, read.stderr.contains("!="));
    assertTrue(read.stderr.contains("complete"));

    JavaProcess rw = JavaProcess.run(write.stdout, Fibonacci.class.getName(), "rw", "20");
    ObjectInputStream echoed = new ObjectInputStream(new ByteArrayInputStream(rw.stdout));
    // Recomputes the sequence from 0 and 1: the first values are 1, 2, 3, 5, 8, and the echo must
    // match each of the 20.
    long f1 = 0, f2 = 1;
    for (int i = 0; i < 20; i++) {
      long next = f1 + f2;
      f1 = f2;
      f2 = next;
      assertEquals(Long.valueOf(next), echoed.readObject());
    }
  }

  @Test
  public void fibonacciReportsAWrongValue() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(1L);
    out.writeObject(2L);
    out.writeObject(4L);
    out.close();
    // The third expected value is 1 + 2 = 3, but 4 was written, so stderr must report "3 != 4".
    JavaProcess read = JavaProcess.run(bytes.toByteArray(), Fibonacci.class.getName(), "read", "3");
    assertTrue(read.stderr, read.stderr.contains("3 != 4"));
  }

  @Test
  public void catEchoesUntilControlD() throws Exception {
    Process p = JavaProcess.start(null, new ArrayList<String>(), Cat.class.getName());
    // "some text" is 9 bytes, and with the Control-D byte the process receives 10.
    p.getOutputStream().write(("some text" + (char) Cat.CONTROL_D).getBytes());
    p.getOutputStream().flush();
    assertTrue("Cat did not stop at Control-D", p.waitFor(30, TimeUnit.SECONDS));
    byte[] echoed = new byte[10];
    // All 10 bytes, Control-D included, must come back before the process ends.
    assertEquals(10, p.getInputStream().read(echoed));
    assertArrayEquals(("some text" + (char) Cat.CONTROL_D).getBytes(), echoed);
    p.getOutputStream().close();
  }

  @Test
  public void catsOwnTestPasses() {
    Result result = JUnitCore.runClasses(Cat.class);
    assertTrue(String.valueOf(result.getFailures()), result.wasSuccessful());
    assertEquals(1, result.getRunCount());
  }
}

/*
 * Tests three test helpers. TestThread keeps the Throwable thrown by runWithException, and
 * checkForError rethrows it wrapped in a RuntimeException. CapturingPrintStream holds the text
 * printed since its last clear. JunitParameters stores each add call's arguments as one Object
 * array.
 */
package com.bradato.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.bradato.JunitParameters;

import java.io.IOException;

import org.junit.Test;

public class TestHelpersTest {

  @Test
  public void testThreadRethrowsItsError() throws Throwable {
    final IOException failure = new IOException("thread failed");
    TestThread failing = new TestThread() {
      @Override
      public void runWithException() throws Throwable {
        throw failure;
      }
    };
    failing.start();
    try {
      failing.checkForError(true);
      fail("the thread's error was not thrown");
    } catch (RuntimeException e) {
      // The original IOException must be the cause of the wrapper, not merely one like it.
      assertSame(failure, e.getCause());
    }

    TestThread passing = new TestThread() {
      @Override
      public void runWithException() {
      }
    };
    passing.start();
    passing.checkForError(true);
    // A thread that returns normally leaves getError null, and checkForError throws nothing.
    assertNull(passing.getError());
  }

  @Test
  public void capturingPrintStreamHoldsTheTextSinceTheLastClear() {
    CapturingPrintStream out = new CapturingPrintStream();
    out.print("gr\u00fc\u00df ");
    out.println(42);
    // println ends with System.lineSeparator, so the expected text depends on the platform; the
    // non-ASCII letters must come back unchanged.
    assertEquals("gr\u00fc\u00df 42" + System.lineSeparator(), out.getText());
    out.clear();
    out.print("after");
    assertEquals("after", out.getText());
  }

  @Test
  public void junitParametersStoresEachAddAsAnArray() {
    JunitParameters params = new JunitParameters();
    params.add("single");
    params.add("a", 1);
    // Even a single argument is stored as a one-element array.
    assertArrayEquals(new Object[] {"single"}, (Object[]) params.get(0));
    assertArrayEquals(new Object[] {"a", 1}, (Object[]) params.get(1));
  }
}

/*
 * Generates Fibonacci values and, from main, writes, checks or echoes them as Java-serialized Long
 * objects over stdin and stdout. The first argument picks the mode ("read", "write" or "rw") and
 * the second gives the count. Each instance is both the iterable and its own iterator, so a new
 * instance is needed for every pass. A mismatch is reported on stderr and stops the run.
 */
package com.bradato.platform.process.cmds;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;

/**
 * Writes out the Fibonacci sequence for N values. 
 * Supports three modes: a read mode that checks serialized values read from stdin against the Fibonacci sequence,
 * a write mode that writes the sequence out, and a read/write mode that checks each value and echoes it back.
 */
public class Fibonacci implements Iterable<Long>, Iterator<Long> {
  /**
   * The last two terms, starting at 0 and 1, so that successive next() calls return 1, 2, 3, 5, 8.
   */
  private long f1 = 0, f2 = 1;
  private int i = 0;
  private final int MAX;
  
  public Fibonacci(final int iterations) {
    MAX = iterations;
  }
  
  @Override
  public Iterator<Long> iterator() {
    // The instance returns itself, so a second for-each over the same object sees hasNext() false
    // at once.
    return this;
  }


  @Override
  public boolean hasNext() {
    return i < MAX;
  }


  @Override
  public Long next() {
    long t = f1 + f2;
    f1 = f2;
    f2 = t;
    i++;
    return t;
  }


  @Override
  public void remove() {   // noop
  }
  
  
  public static void main(final String[] args) throws IOException, ClassNotFoundException {
    String direction = args[0];
    int iterations = Integer.parseInt(args[1]);
    try {
      if (direction.equals("read")) {
        read(iterations);
      }
      else if (direction.equals("write")) {
        write(iterations);
      }
      else if (direction.equals("rw")) {
        read_write(iterations);
      }
      else {
        System.err.println("Unknown command:" + direction);
      }
    }
    finally {
      System.err.println(Fibonacci.class.getName() + " complete");
    }    
  }
  
  
  public static final void read(int iterations) throws IOException, ClassNotFoundException {
    ObjectInputStream din = new ObjectInputStream(System.in);

    for (Long i : new Fibonacci(iterations)) {
      Long l = (Long) din.readObject();
      if (!i.equals(l)) {
        System.err.println(i + " != " + l);
        return;
      }
    }
  }
  
  public static final void write(int iterations) throws IOException {
    ObjectOutputStream out = new ObjectOutputStream(System.out);
    
    for (Long i : new Fibonacci(iterations)) {
      out.writeObject(i);
    }
    out.flush();
  }
  
  public static final void read_write(int iterations) throws IOException, ClassNotFoundException {
    // The input stream is opened first, and its constructor blocks until the peer's serialization
    // header arrives, so the peer must write its header before waiting for ours.
    ObjectInputStream din = new ObjectInputStream(System.in);
    ObjectOutputStream out = new ObjectOutputStream(System.out);

    for (Long i : new Fibonacci(iterations)) {
      Long l = (Long) din.readObject();
      if (!i.equals(l)) {
        System.err.println(i + " != " + l);
        return;
      }
      
      out.writeObject(l);
      // Each echo is flushed so the peer can read it before it sends the next value.
      out.flush();
    }
  }
}

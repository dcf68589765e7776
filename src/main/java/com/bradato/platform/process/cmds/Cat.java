package com.bradato.platform.process.cmds;

import com.bradato.bus.PsbProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.h2.util.IOUtils;
import org.junit.Assert;
import org.junit.Test;

public class Cat {
  public static final byte CONTROL_D = '\u0004';
  
  public static void main(final String[] args) {    
    long count = 0;
    byte[] tmp = new byte[10*1024];
    int size = 0;
    try {
      while ((size = System.in.read(tmp)) > 0) {
        count += size;
        System.out.write(tmp, 0, size);
        System.out.flush();
        System.err.printf("Cat'd %,d bytes. Total Processed %,d bytes.\n", size, count);
        
        for (int i = 0; i < size; i++) {
          if (tmp[i] == CONTROL_D) return;
        }
      }
    } catch (Throwable t) {
      t.printStackTrace(System.err);
    } finally {
      System.out.flush();

      System.err.println("Processed " + count + " bytes");
      System.err.flush();
    }
  }
  
  
  @Test 
  public void testCat() throws IOException, InterruptedException, ExecutionException {
    System.out.println("Starting testCat");
    Runtime r = Runtime.getRuntime();
    Process p = r.exec(new String[]{"java", "-cp", PsbProperties.getProperty("java.class.path"), Cat.class.getName()});
    System.out.println("Started java.exe");
    
    final InputStream in = p.getInputStream();
    OutputStream out = p.getOutputStream();
    
    final byte[] write = new byte[1024*1024];
    final byte[] read = new byte[write.length];
    
    Callable<byte[]> reader = new Callable<byte[]>() {
      @Override
      public byte[] call() throws Exception {
        IOUtils.readFully(in, read, 0, read.length);
        return read;
      }
    };
    
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Future<byte[]> future = executor.submit(reader);
    
    try {
      out.write(write);
      out.flush();
    
      Assert.assertArrayEquals(write, future.get());
    } finally {
      executor.shutdownNow();
      p.destroy();
    }
  }
}

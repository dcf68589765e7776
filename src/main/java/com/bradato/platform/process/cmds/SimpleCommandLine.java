/*
 * Runs scripted actions that arrive as framed calls on UTF-8 stdin. Each frame is a
 * BRADATO_CALL_START line, a "run" line, an argument count, that many argument lines and a
 * BRADATO_CALL_END line. getNextRpc parses one frame, and main applies its flags in order. End of
 * input leads to exit status 0.
 */
package com.bradato.platform.process.cmds;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class SimpleCommandLine {
  public static void main(final String[] args) throws IOException {
    final BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    
    // Each pass handles one frame; getNextRpc returns null only at end of input.
    for (String[] rpcArgs = getNextRpc(stdin); rpcArgs != null; rpcArgs = getNextRpc(stdin)) {
      for (int idx = 0; idx < rpcArgs.length; idx++) {
        // Every recognised flag consumes the following element through ++idx. An unrecognised
        // element is skipped, and a flag placed last with no value throws
        // ArrayIndexOutOfBoundsException.
        if (rpcArgs[idx].equals("-stdout")) {
          System.out.println(rpcArgs[++idx]);
          System.out.flush();
        } else if (rpcArgs[idx].equals("-bigstdout")) {
          final int stringSize = Integer.parseInt(rpcArgs[++idx]);
          for (int i = 0; i < stringSize; i++) {
            System.out.print('a');
          }
          System.out.println();
          System.out.flush();
        } else if (rpcArgs[idx].equals("-stderr")) {
          System.err.println(rpcArgs[++idx]);
          System.err.flush();
        }  else if (rpcArgs[idx].equals("-state")) {
          System.out.println("BRADATO_STATE: " + rpcArgs[++idx]);
        }  else if (rpcArgs[idx].equals("-return")) {
          // Both streams are flushed before the start marker, so output from earlier flags is
          // written out before the return block begins.
          System.err.flush();
          System.out.flush();
          System.out.println("BRADATO_RETURN_START");
          System.out.println(rpcArgs[++idx]);
          
          // custom tags
          if (idx + 1 < rpcArgs.length && ! rpcArgs[idx+1].startsWith("-")) {
            String[] tagVals = rpcArgs[++idx].split(",");
            for (String tagVal: tagVals) {
              String[] tv = tagVal.split("=", 2);
              if (tv.length == 2 && tv[0].trim().length() > 0 && tv[1].trim().length() > 0) {
                System.out.println(tv[0] + "=" + tv[1]);
              }
            }
          }
          
          System.out.println("BRADATO_RETURN_END");
          System.out.flush();
        } else if (rpcArgs[idx].equals("-exit")) {
          // This ends the process at once, so later flags and frames are never handled.
          System.exit(Integer.parseInt(rpcArgs[++idx]));
        } else if (rpcArgs[idx].equals("-continuouswrite")) {
          String filename = rpcArgs[++idx];
          BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF-8"));
          int linenum = 0;
          // The loop never exits; it writes one line per second until the process is killed.
          while (true) {
            linenum++;
            System.out.println("writing line " + linenum + " to file");
            System.out.flush();
            writer.write("line " + linenum + "\n");
            writer.flush();
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
              System.err.println("sleep got interrupted");
              System.err.flush();
            }
          }
        }
      }
    }
    
    System.exit(0);
  }
  
  private static String[] getNextRpc(final BufferedReader stdin) throws IOException {
    String line = stdin.readLine();
    
    if (line == null) {
      return null;
    }
    
    // Any framing mismatch, including end of input in the middle of a frame (actual null), throws
    // IOException out of main.
    checkEquality("BRADATO_CALL_START", line);
    checkEquality("run", stdin.readLine());
    
    line = stdin.readLine();
    // A count line that is not a number throws NumberFormatException.
    int numArgs = Integer.parseInt(line);
    String[] ret = new String[numArgs];
    for (int i = 0; i < numArgs; i++) {
      ret[i] = stdin.readLine();
    }
    
    checkEquality("BRADATO_CALL_END", stdin.readLine());
    
    return ret;
  }
  
  private static void checkEquality(final String expected, final String actual) throws IOException {
    if (! expected.equals(actual)) {
      throw new IOException(String.format("Expected stdin line [%s] but got [%s]", expected, actual));
    }
  }
}

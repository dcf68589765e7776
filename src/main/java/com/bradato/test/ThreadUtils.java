/*
 * Prints thread stack traces to standard error and checks whether thread stacks contain frames
 * matching given patterns. Local checks read Thread.getAllStackTraces, and the remote check goes
 * through a ThreadApi proxy obtained over JMX. Every printer routes through dumpStack. Both
 * matching methods use the same rule: a thread matches when each pattern fully matches at least
 * one frame string.
 */
package com.bradato.test;

import com.bradato.admin.api.ThreadApi;
import com.bradato.app.config.global.Node;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.util.JmxUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.management.JMException;

public class ThreadUtils {

  /**
   * Starting at index 2 skips the two innermost frames, which on typical JVMs are getStackTrace
   * itself and this method, so output begins at the caller.
   */
  public static void dumpCurrentThreadStack() {
    StackTraceElement[] els = Thread.currentThread().getStackTrace();
    dumpStack(Thread.currentThread().getName(), els, 2);
  }

  private static void dumpStack(String name, StackTraceElement[] els, int start) {
    System.err.printf("stack for thread %s\n", name);
    for (int i = start; i < els.length; i++) {
      System.err.println("  at " + els[i].toString());
    }
  }

  public static void dumpThreadStacks() {
    for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      System.err.println();
      System.err.println("---------------------------------------------------------------");
      dumpStack(entry.getKey().getName(), entry.getValue(), 0);
    }
  }

  public static void dumpThreadStack(Thread t) {
    dumpStack(t.getName(), t.getStackTrace(), 0);
  }

  /**
   * Returns true for the first thread whose name fully matches threadNameRegex and whose frames
   * cover every pattern. regs starts as a copy of the patterns and loses each one once matched, so
   * an empty regs means all were found. With no patterns, any name match yields true.
   */
  public static boolean stackMatches(String threadNameRegex, String ... regexes) {
    for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      if (entry.getKey().getName().matches(threadNameRegex)) {
        List<String> regs = new ArrayList<String>(Arrays.asList(regexes));
        for (StackTraceElement el: entry.getValue()) {
          for (String regex: regexes) {
            if (el.toString().matches(regex)) {
              regs.remove(regex);
            }
          }
        }
        if (regs.size() == 0) {
          return true;
        }
      }
    }
    return false;
  }
  
  public static boolean threadExists(String threadName) {
    for(Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      if(entry.getKey().getName().equals(threadName)) {
        return true;
      }
    }
    return false;
  }
  
  public static boolean remoteStackMatches(Node nd, String threadNameRegex, String ... regexes) throws IOException, JMException, BradatoException {
    // The JMX port is the node's base port plus the fixed remote JMX offset, and the thread ids
    // come from the remote API.
    ThreadApi api = JmxUtils.getRemoteJmxApi(ThreadApi.class, nd.getHost(), nd.getBasePort() + DefaultEndpoints.Ports.REMOTE_JMX_PORT_OFFSET.getOffset());
    List<Long> ids = api.getThreadIdsForName(threadNameRegex);
    if (ids.size() < 1) {
      return false;
    }
    for (Long id: ids) {
      List<String> stack = api.getThreadStack(id);
      List<String> regs = new ArrayList<String>(Arrays.asList(regexes));
      for (String el: stack) {
        for (String regex: regexes) {
          if (el.matches(regex)) {
            regs.remove(regex);
          }
        }
      }
      if (regs.size() == 0) {
        return true;
      }
    }
    return false;
  }
}

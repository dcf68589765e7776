/*
 * Runs one JUnit test class repeatedly through JUnitCore and writes per-iteration results to
 * standard error. main fixes the class and a count of 100 iterations, then prints a final report.
 * Each iteration adds its run count and failure count to static totals, which the report reads.
 * The totals are static and never reset, so two batches run in the same JVM add together.
 */
package com.bradato.app.config.zoo.groups;

import com.bradato.app.config.zookeeper.groups.ZooKeeperMasterEngineElectionTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Simple utility class which allows us to run any arbitrary JUnit test class multiple times.
 */
public class ZooKeeperJUnitTestLooperUtility {

  static int totalTestCount = 0;
  static int totalFailCount = 0;
  static List<Failure> allFailures = new ArrayList<>();

  private static void runSingleTestClassAndPrintResults(final Class<?> clazz,
      final int timesToRun) {
    final String testClassName = clazz.getName();
    // Five banner lines mark the start of the whole batch in the log; a matching five mark its
    // end.
    for (int i = 1; i <= 5; i++) {
      System.err.printf(
          "*********************************************************************************\n");
    }
    for (int i = 1; i <= timesToRun; i++) {
      System.err.printf(
          "********************** BEGINNING iteration %d of %d of test class %s\n",
          i, timesToRun, testClassName);
      // Each iteration is a fresh JUnitCore run of the class, so the class's setup and teardown
      // run again every time.
      final Result result = JUnitCore.runClasses(clazz);
      final List<Failure> failures = result.getFailures();
      System.err.printf(
          "********************** RESULTS FOR iteration %d of %d\n" + " of test class %s\n",
          i, timesToRun, testClassName);
      System.err.printf("**********************     TESTS RUN: %d\n", result.getRunCount());
      System.err.printf("**********************     FAIL COUNT: %d\n", failures.size());
      for (final Failure f : failures) {
        System.err.printf("**********************         FAILURE: %s\n", f.toString());
      }
      System.err.printf("********************** JUST FINISHED iteration %d of %d of test class %s\n",
          i, timesToRun, testClassName);
      allFailures.addAll(failures);
      // getRunCount counts individual tests, so 100 iterations of a class with 3 tests brings the
      // total to 300.
      totalTestCount += result.getRunCount();
      totalFailCount += failures.size();
    }
    for (int i = 1; i <= 5; i++) {
      System.err.printf(
          "*********************************************************************************\n");
    }
  }

  public static void main(final String[] args) {
    runSingleTestClassAndPrintResults(ZooKeeperMasterEngineElectionTest.class, 100);
    System.err.printf("********************** FINAL REPORT\n");
    System.err.printf("**********************    TOTAL TESTS RUN COUNT: %d\n", totalTestCount);
    System.err.printf("**********************    TOTAL TESTS FAIL COUNT: %d\n", totalFailCount);
  }

}

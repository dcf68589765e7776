/*
 * A JUnit rule that runs every registered hook after each test it guards, in registration order,
 * whether the test passes or fails.
 */
package com.bradato.junit.rules;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * JUnit rule that runs the registered hooks after each test it guards.
 */
public class CleanupHooksRule implements TestRule {

  /**
   * Static, so all rule instances share the hooks, and each hook runs after every later test.
   */
  private static final List<Callable<Void>> afterHooks = new CopyOnWriteArrayList<Callable<Void>>();

  public static void registerAfterHook(Callable<Void> hook) {
    afterHooks.add(hook);
  }

  @Override
  public Statement apply(final Statement base, Description description) {
    return new Statement() {
      @Override
      public void evaluate() throws Throwable {
        try {
          base.evaluate();
        } finally {
          for (Callable<Void> hook : afterHooks) {
            // A hook that throws skips the remaining hooks, and its exception replaces any the
            // test threw.
            hook.call();
          }
        }
      }
    };
  }
}

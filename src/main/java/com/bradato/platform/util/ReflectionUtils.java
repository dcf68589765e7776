/*
 * Creates an instance of a class named at run time, loading it through the thread's context class
 * loader and calling its no-argument constructor.
 */
package com.bradato.platform.util;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;

/**
 * Creates objects by class name through the thread's context class loader.
 */
public final class ReflectionUtils {

  private ReflectionUtils() {
  }

  public static Object newInstance(String className) throws BradatoException {
    try {
      return Class.forName(className, true, Thread.currentThread().getContextClassLoader()).newInstance();
    } catch (Exception e) {
      // A missing class, a missing no-argument constructor or a failing constructor all become
      // PLATFORM-1 errors.
      throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e, "Cannot create an instance of %s", className);
    }
  }
}

/*
 * Wraps a log4j Logger. Each method checks its level first and only then runs String.format, so a
 * disabled level costs no formatting.
 */
package com.bradato.util;

import org.apache.log4j.Logger;

/**
 * Logger that formats its arguments into the message (String.format) and logs through log4j.
 */
public class BradatoLogger {

  private final Logger logger;

  private BradatoLogger(Logger logger) {
    this.logger = logger;
  }

  public static BradatoLogger getLogger(Class<?> clazz) {
    return getLogger(clazz.getName());
  }

  public static BradatoLogger getLogger(String name) {
    return new BradatoLogger(Logger.getLogger(name));
  }

  public void info(String format, Object... args) {
    if (logger.isInfoEnabled()) {
      // info("%d files", 3) logs "3 files"; a mismatched format throws only while the level is
      // enabled.
      logger.info(String.format(format, args));
    }
  }

  public void debug(String format, Object... args) {
    if (logger.isDebugEnabled()) {
      logger.debug(String.format(format, args));
    }
  }

  public void trace(String format, Object... args) {
    if (logger.isTraceEnabled()) {
      logger.trace(String.format(format, args));
    }
  }
}

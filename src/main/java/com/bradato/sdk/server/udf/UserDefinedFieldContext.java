package com.bradato.sdk.server.udf;

import java.util.Locale;

/**
 * What the engine tells an evaluator of the search it runs in.
 */
public interface UserDefinedFieldContext {

  /**
   * @return the locale of the search, or null
   */
  Locale getLocale();
}

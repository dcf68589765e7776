package com.bradato.app.config;

import java.util.Map;

import org.springframework.context.support.GenericApplicationContext;

/**
 * Prepares a configuration for use.
 */
public final class ConfigurationProcessor {

  private ConfigurationProcessor() {
  }

  /**
   * Gives the configuration a Spring application context that holds the beans added to it.
   */
  public static void initializeApplicationContext(Configuration cfg) {
    GenericApplicationContext ctx = new GenericApplicationContext();
    ctx.setDisplayName(cfg.name);
    for (Map.Entry<String, Object> bean : cfg.beans.entrySet()) {
      ctx.getBeanFactory().registerSingleton(bean.getKey(), bean.getValue());
    }
    ctx.refresh();
    cfg.applicationContext = ctx;
  }
}

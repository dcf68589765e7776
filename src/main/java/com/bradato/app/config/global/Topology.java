package com.bradato.app.config.global;

/**
 * Where the services of a configuration run.
 */
public class Topology {

  private final boolean localOnly;

  Topology(boolean localOnly) {
    this.localOnly = localOnly;
  }
}

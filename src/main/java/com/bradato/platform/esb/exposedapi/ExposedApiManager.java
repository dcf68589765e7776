package com.bradato.platform.esb.exposedapi;

/**
 * Keeps the APIs that the platform exposes; a configuration holds one as a bean.
 */
public class ExposedApiManager {
}

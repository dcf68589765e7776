/*
 * Single-method interface used as the contract for the pooled-client fake.
 */
package com.bradato.service;

public interface FakePoolInterface {
    boolean exists();
}

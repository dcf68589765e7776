/*
 * PooledClient-annotated implementation whose exists() returns true on every call.
 */
package com.bradato.service;

import com.bradato.sdk.client.PooledClient;

@PooledClient
public class FakePooledClient implements FakePoolInterface {
    @Override
    public boolean exists() {
        return true;
    }
}

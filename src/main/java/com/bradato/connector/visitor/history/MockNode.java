/*
 * Wraps an arbitrary handle as a childless tree node whose id, name and path all come from one
 * string, by default the handle's toString. The handle doubles as the change signature, so
 * hasChanged compares handles with equals.
 */
package com.bradato.connector.visitor.history;

import com.bradato.connector.visitor.TreeNode;

import java.util.Date;

/**
 * Simple in-memory {@link TreeNode} for tests
 *
 *
 * @param <T> generic node handle
 */
public class MockNode<T> extends TreeNode {
    private final String id;
    private final T handle;

    /**
     * Calls toString on the handle, so a null handle fails here.
     */
    public MockNode(final T handle) {
        this(handle.toString(), handle);
    }

    public MockNode(final String id, final T handle) {
        this.id = id;
        this.handle = handle;
    }

    public String getId() {
        return id;
    }

    @Override
    public T getHandle() {
        return handle;
    }

    @Override
    public String getName() {
        return getId();
    }

    public Date getLastModified() {
        return null;
    }

    public long getSize() {
        return 0;
    }

    @Override
    public String getAbsolutePath() {
        return getId();
    }

    public Object getSignature() {
        return handle;
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    public boolean hasChanged(final Object signature) {
        Object sig = getSignature();
        // A missing signature on either side is reported as unchanged.
        if (signature == null || sig == null) {
            return false;
        } else {
            return !getSignature().equals(signature);
        }
    }
}

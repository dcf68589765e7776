/*
 * Records visitor callbacks for tests: updated nodes go into one list and deleted ids into
 * another, and assertAdded and assertDeletes compare the list sizes with expected counts through
 * JUnit. With trackFolders false, nodes that report children are not recorded, so only leaves are
 * counted. The lists accumulate across callbacks until clear is called, and the getters return the
 * live lists rather than copies.
 */
package com.bradato.connector.visitor;

import com.bradato.sdk.BradatoException;
import com.bradato.util.BradatoLogger;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * TreeChangeListener for tests with built-in asserts
 */
public class MockTreeChangeListener implements TreeChangeListener {
    private BradatoLogger log = BradatoLogger.getLogger(MockTreeChangeListener.class);
    private List<TreeNode> adds = new ArrayList<TreeNode>();
    private List<String> dels = new ArrayList<String>();
    private boolean trackFolders = true;

    public MockTreeChangeListener(final boolean trackFolders) {
        this.trackFolders = trackFolders;
    }

    public void deleted(final String deletedId) throws BradatoException {
        log.trace("Deleted %s", deletedId);
        dels.add(deletedId);
    }

    public void updated(final TreeNode added) throws BradatoException {
        if (trackFolders || !added.hasChildren()) {
            log.trace("updated %s", added);
            adds.add(added);
        }
    }

    public void clear() {
        adds.clear();
        dels.clear();
    }

    public List<String> getDeletedIds() {
        return this.dels;
    }

    public List<TreeNode> getUpdatedNodes() {
        return this.adds;
    }

    public List<TreeNode> getUpdatedNodesByType(final Class<?> clazz) {
        List<TreeNode> res = new ArrayList<TreeNode>();
        for (final TreeNode n : adds) {
            // Matches on the class of each node's handle, not on the node itself.
            if (clazz.isAssignableFrom(n.getHandle().getClass())) {
                res.add(n);
            }
        }
        return res;
    }

    /**
     * Counts every recorded update since construction or the last clear.
     */
    public void assertAdded(final int expectedAdds) {
        Assert.assertEquals(expectedAdds, adds.size());
    }

    public void assertDeletes(final int expectedDels) {
        Assert.assertEquals(expectedDels, dels.size());

    }
}

/*
 * Drives the tree-visitor mocks by hand. A recursive walk visits a MockTree depth first, records
 * each node's id and reports each node to a MockTreeChangeListener. The listener's counts then
 * show which nodes it keeps. The listener's update and delete records and the change check of the
 * history node are tested on their own.
 */
package com.bradato.connector.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class VisitorTest {

  /**
   * Pre-order walk: a node's id is recorded and reported before its children are listed, which
   * gives the order asserted below.
   */
  private static void walk(MockTree tree, Iterable<MockTree.MockNode> nodes, List<String> ids, TreeChangeListener listener)
      throws Exception {
    for (MockTree.MockNode node : nodes) {
      ids.add(node.getId());
      listener.updated(node);
      if (node.hasChildren()) {
        walk(tree, tree.list(node), ids, listener);
      }
    }
  }

  @Test
  public void mockTreeYieldsItsFoldersAndFiles() throws Exception {
    // Two roots, two children under each, three under each of those: 2 + 4 + 12 = 18 nodes, with
    // ids built from the path of 1-based positions.
    MockTree tree = new MockTree(2, 2, 3);
    List<String> ids = new ArrayList<String>();
    MockTreeChangeListener files = new MockTreeChangeListener(false);
    walk(tree, tree.getRoots(), ids, files);
    assertEquals(Arrays.asList("/1", "/1/1", "/1/1/1", "/1/1/2", "/1/1/3", "/1/2", "/1/2/1", "/1/2/2", "/1/2/3",
        "/2", "/2/1", "/2/1/1", "/2/1/2", "/2/1/3", "/2/2", "/2/2/1", "/2/2/2", "/2/2/3"), ids);
    // The listener built with false keeps 12 nodes, the number of nodes on the third level (2 * 2
    // * 3); the one built with true keeps all 18.
    files.assertAdded(12);

    MockTreeChangeListener all = new MockTreeChangeListener(true);
    walk(tree, tree.getRoots(), new ArrayList<String>(), all);
    all.assertAdded(18);
    assertEquals(18, all.getUpdatedNodesByType(String.class).size());

    MockTree.MockNode node = tree.getRoots().iterator().next();
    // A node is unchanged against its own signature and changed against the signature of another
    // path.
    assertFalse(node.hasChanged(node.getSignature()));
    assertTrue(node.hasChanged("/2".getBytes()));
  }

  @Test
  public void listenerRecordsUpdatesAndDeletes() throws Exception {
    MockTreeChangeListener listener = new MockTreeChangeListener(true);
    listener.updated(new com.bradato.connector.visitor.history.MockNode<Integer>(7));
    listener.deleted("gone");
    listener.assertAdded(1);
    listener.assertDeletes(1);
    assertEquals(1, listener.getUpdatedNodesByType(Integer.class).size());
    assertEquals(0, listener.getUpdatedNodesByType(String.class).size());
    assertEquals(Arrays.asList("gone"), listener.getDeletedIds());
    listener.clear();
    listener.assertAdded(0);
    listener.assertDeletes(0);
  }

  @Test
  public void historyNodeChangesWithItsHandle() {
    com.bradato.connector.visitor.history.MockNode<String> node =
        new com.bradato.connector.visitor.history.MockNode<String>("id", "v1");
    assertFalse(node.hasChanged("v1"));
    assertTrue(node.hasChanged("v2"));
    // A null handle does not count as a change.
    assertFalse(node.hasChanged(null));
    assertFalse(node.hasChildren());
  }
}

package com.bradato.connector.visitor;

/**
 * A tree of nodes: its roots, and the children of each node.
 *
 * @param <T> the node type
 */
public abstract class Tree<T extends TreeNode> {

  public abstract Iterable<T> getRoots();

  protected abstract Iterable<T> list(TreeNode dir);
}

package com.bradato.connector.visitor;

/**
 * A node of a {@link Tree}: a folder or a file.
 */
public abstract class TreeNode {

  public abstract Object getHandle();

  public abstract String getName();

  public abstract String getAbsolutePath();

  /**
   * A walk lists a node's children only when this is true.
   */
  public abstract boolean hasChildren();
}

package com.bradato.connector.visitor;

import com.bradato.sdk.BradatoException;

/**
 * Told of the nodes of a tree that were updated or deleted.
 */
public interface TreeChangeListener {

  void deleted(String deletedId) throws BradatoException;

  void updated(TreeNode node) throws BradatoException;
}

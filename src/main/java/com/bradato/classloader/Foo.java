/*
 * Single-method interface that the tests share with the classes they load through the loader.
 */
package com.bradato.classloader;

public interface Foo {
  String doFoo();
}

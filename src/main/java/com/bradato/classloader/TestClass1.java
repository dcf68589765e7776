/*
 * Implements Foo; toString reports the defining class loader, and doFoo returns a fixed string.
 */
package com.bradato.classloader;

public class TestClass1 implements Foo {

  @Override
  public String toString() {
    return "TestClass1-" + this.getClass().getClassLoader();
  }

  @Override
  public String doFoo() {
    return "MyFooFoo";
  }
}

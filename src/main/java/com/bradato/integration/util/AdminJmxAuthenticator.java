/*
 * Authentication provider that accepts exactly one user name and password pair, fixed at
 * construction or defaulted to admin/admin, and fails the calling test through a JUnit assertion
 * on any other pair. A matching pair always yields the same fixed user principal, whatever
 * credentials were configured.
 */
package com.bradato.integration.util;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.security.authentication.AuthenticationProvider;

import org.junit.Assert;

/**
 * For system tests on secure engines, this will just matches with a simple user name and password.
 */
public class AdminJmxAuthenticator implements AuthenticationProvider {
  public static final String DEFAULT_USER = "admin";
  public static final String DEFAULT_PASS = "admin";

  private String user, pass;

  public AdminJmxAuthenticator() {
    this(DEFAULT_USER, DEFAULT_PASS);
  }

  public AdminJmxAuthenticator(String user, String pass) {
    this.user = user;
    this.pass = pass;
  }

  @Override
  public BradatoPrincipal authenticate(String name, String password) throws BradatoException {
    // A mismatch raises an AssertionError rather than a BradatoException; a null configured value
    // matches only a null argument.
    Assert.assertTrue(stringCompare(user, name) && stringCompare(pass, password));
    return new BradatoPrincipal("realm", "admin", "admin", BradatoPrincipal.PrincipalType.USER);
  }

  private static boolean stringCompare(String a, String b) {
    if (a == null) {
      return b == null;
    }
    else {
      return a.equals(b);
    }
  }
}

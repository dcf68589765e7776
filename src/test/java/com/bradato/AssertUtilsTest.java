/*
 * Tests the helpers of AssertUtils by giving each one a passing case and a failing case.
 * expectFailure runs a failing case and fails the test unless it throws an AssertionError. The
 * serialization cases use a message that survives a round trip and a bean that does not.
 */
package com.bradato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import com.bradato.sdk.esb.StringMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AssertUtilsTest {

  /** A bean whose equality rests on a transient field, which serialization drops. */
  static class Forgetful {
    /**
     * A serialization round trip leaves this field null in the copy, so the copy no longer equals
     * the original.
     */
    transient String remembered = "x";

    @Override
    public boolean equals(Object o) {
      // Both sides must hold "x", so a copy whose field came back null equals nothing, not even
      // itself.
      return o instanceof Forgetful && "x".equals(((Forgetful) o).remembered) && "x".equals(remembered);
    }

    @Override
    public int hashCode() {
      // A constant hash stays consistent with equals whatever the field holds.
      return 1;
    }
  }

  @Test
  public void assertSerializableGivesBackAnEqualCopy() throws Exception {
    StringMessage msg = new StringMessage("payload");
    // The test expects the helper to return the copy it got back from the round trip.
    StringMessage copy = AssertUtils.assertSerializable(msg);
    assertEquals(msg, copy);
    // The copy must be equal yet a different instance, which shows a real round trip took place
    // rather than the same object being handed back.
    assertNotSame(msg, copy);
  }

  @Test
  public void assertSerializableFailsOnABeanThatDoesNotSurvive() throws Exception {
    try {
      AssertUtils.assertSerializable(new Forgetful());
      fail();
    } catch (AssertionError e) {
      // The failure message is expected to begin with XStream.
      assertEquals(true, e.getMessage().startsWith("XStream"));
    }
    // The test expects the false flag to let the same bean pass without an AssertionError.
    AssertUtils.assertSerializable(new Forgetful(), false);
  }

  @Test
  public void comparisonsFailWhereTheyShould() {
    AssertUtils.assertLessThan(1, 2);
    AssertUtils.assertLessThan(1.5, 2.0);
    // assertLessThan is strict, so equal values such as 2 and 2 must fail.
    expectFailure(new Runnable() { public void run() { AssertUtils.assertLessThan(2, 2); } });
    expectFailure(new Runnable() { public void run() { AssertUtils.assertLessThan(3.0, 2.0); } });
    AssertUtils.assertNotEquals("a", "b");
    expectFailure(new Runnable() { public void run() { AssertUtils.assertNotEquals("a", "a"); } });
    // The pattern must match the whole string: n4x fails even though it begins with n4.
    AssertUtils.assertMatches("n\\d+", "n42");
    expectFailure(new Runnable() { public void run() { AssertUtils.assertMatches("n\\d+", "n4x"); } });
  }

  @Test
  public void collectionsAndMapsFailOnADifference() {
    // Order is ignored, so [1, 2] equals [2, 1].
    AssertUtils.assertCollectionEquals(Arrays.asList(1, 2), Arrays.asList(2, 1));
    expectFailure(new Runnable() { public void run() { AssertUtils.assertCollectionEquals(Arrays.asList(1, 2), Arrays.asList(1)); } });
    expectFailure(new Runnable() { public void run() { AssertUtils.assertCollectionEquals(Arrays.asList(1), Arrays.asList(1, 3)); } });
    // Counts matter: [1, 1] and [1] hold the same elements, yet they must be reported as
    // different.
    expectFailure(new Runnable() { public void run() { AssertUtils.assertCollectionEquals(Arrays.asList(1, 1), Arrays.asList(1)); } });

    final Map<String, Integer> expected = new HashMap<String, Integer>();
    expected.put("a", 1);
    final Map<String, Integer> same = new HashMap<String, Integer>(expected);
    AssertUtils.assertMapEquals(expected, same);
    final Map<String, Integer> otherValue = new HashMap<String, Integer>();
    otherValue.put("a", 2);
    final Map<String, Integer> otherKey = new HashMap<String, Integer>();
    otherKey.put("b", 1);
    // The maps must be reported as different for a changed value, a changed key and an empty map.
    expectFailure(new Runnable() { public void run() { AssertUtils.assertMapEquals(expected, otherValue); } });
    expectFailure(new Runnable() { public void run() { AssertUtils.assertMapEquals(expected, otherKey); } });
    expectFailure(new Runnable() { public void run() { AssertUtils.assertMapEquals(expected, new HashMap<String, Integer>()); } });
  }

  /**
   * Passes only if the runnable throws an AssertionError. fail is called outside the try, so its
   * own AssertionError is not swallowed by the catch.
   */
  private static void expectFailure(Runnable r) {
    try {
      r.run();
    } catch (AssertionError e) {
      return;
    }
    fail("no failure");
  }
}

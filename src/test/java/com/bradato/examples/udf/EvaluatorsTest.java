/*
 * Runs the example UDF evaluators through UdfEngineStub. Each argument is written as
 * "type:comma-separated values", and each result is compared with the list of values the engine
 * returns. An optional locale and named parameters go to the engine. A refused configuration must
 * surface as IllegalArgumentException.
 */
package com.bradato.examples.udf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bradato.stubs.UdfEngineStub;
import com.bradato.stubs.UdfEngineStub.Argument;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class EvaluatorsTest {

  /**
   * Turns each "type:values" string into one Argument in the same position; an empty part after
   * the colon gives an argument with no values.
   */
  private static List<Object> evaluate(Class<?> evaluator, Locale locale, Map<String, String> params, String... args)
      throws Exception {
    Argument[] arguments = new Argument[args.length];
    for (int i = 0; i < args.length; i++) {
      arguments[i] = new Argument(args[i]);
    }
    return new UdfEngineStub(locale, params).evaluate(evaluator.getName(), arguments);
  }

  private static List<Object> evaluate(Class<?> evaluator, String... args) throws Exception {
    // No locale and no parameters, so the evaluator falls back to its defaults.
    return evaluate(evaluator, null, Collections.<String, String>emptyMap(), args);
  }

  /**
   * The fail call raises AssertionError, which the catch below does not take, so an accepted
   * configuration fails the test.
   */
  private static void assertRefused(Class<?> evaluator, String... args) throws Exception {
    try {
      evaluate(evaluator, args);
      fail("configure accepted " + Arrays.asList(args));
    } catch (IllegalArgumentException e) {
      // refused
    }
  }

  @Test
  public void cartesianAddIntegerAddsEachPair() throws Exception {
    // Every value of the first argument is paired with every value of the second, in that order:
    // 1+2=3, 1+4=5, 2+2=4, 2+4=6, 3+2=5, 3+4=7.
    assertEquals(Arrays.<Object>asList(3, 5, 4, 6, 5, 7), evaluate(CartesianAddInteger.class, "integer:1,2,3", "integer:2,4"));
    assertRefused(CartesianAddInteger.class, "integer:1", "string:2");
    assertRefused(CartesianAddInteger.class, "integer:1");
  }

  @Test
  public void firstIntegerTakesTheFirstOfTheFirstNonEmptyArgument() throws Exception {
    // The first argument is empty, so the first value of the second argument, 8, is taken and the
    // third argument is ignored.
    assertEquals(Arrays.<Object>asList(8), evaluate(FirstInteger.class, "integer:", "integer:8,9", "integer:1"));
    assertEquals(Collections.emptyList(), evaluate(FirstInteger.class, "integer:", "integer:"));
    assertRefused(FirstInteger.class, "integer:1", "string:a");
  }

  @Test
  public void localeToLowerCaseUsesTheContextLocaleOrEnglish() throws Exception {
    Map<String, String> none = Collections.emptyMap();
    assertEquals(Arrays.<Object>asList("title", "istanbul"), evaluate(LocaleToLowerCase.class, null, none, "string:TITLE,ISTANBUL"));
    assertEquals(Arrays.<Object>asList("t\u0131tle", "\u0131stanbul"),
        evaluate(LocaleToLowerCase.class, new Locale("tr"), none, "string:TITLE,ISTANBUL"));
    assertRefused(LocaleToLowerCase.class, "integer:1");
    assertRefused(LocaleToLowerCase.class, "string:a", "string:b");
  }

  @Test
  public void radixParseIntegerParsesInTheGivenRadixAndSkipsTheRest() throws Exception {
    // The default radix is 10, and "x1" is not a number in it, so it is skipped rather than
    // failing the call.
    assertEquals(Arrays.<Object>asList(12, -3), evaluate(RadixParseInteger.class, "string:12,x1,-3"));
    Map<String, String> hex = new HashMap<String, String>();
    hex.put("radix", "16");
    // In radix 16, "ff" is 255 and "10" is 16; "zz" is skipped.
    assertEquals(Arrays.<Object>asList(255, 16), evaluate(RadixParseInteger.class, null, hex, "string:ff,10,zz"));
    assertRefused(RadixParseInteger.class, "integer:1");
  }

  @Test
  public void stringSuffixKeepsTheLastCharacters() throws Exception {
    assertEquals(Arrays.<Object>asList("ato", "ab"), evaluate(StringSuffix.class, "string:bradato,ab", "integer:3"));
    // A negative length keeps nothing, so each string becomes empty.
    assertEquals(Arrays.<Object>asList("", ""), evaluate(StringSuffix.class, "string:abc,de", "integer:-2"));
    // Two suffix lengths are given, and the test expects empty strings for both inputs.
    assertEquals(Arrays.<Object>asList("", ""), evaluate(StringSuffix.class, "string:abc,de", "integer:3,4"));
    assertRefused(StringSuffix.class, "integer:1", "integer:1");
    assertRefused(StringSuffix.class, "string:a", "string:1");
  }
}

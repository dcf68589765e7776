/*
 * Helpers for tokenizer tests that flatten a TokenList into parallel arrays of token strings,
 * offset pairs and annotation longs, then assert on them with JUnit or diff two lists. Three views
 * recur: all tokens from the token iterator, the surface token (the first token of each position)
 * and the stacked tokens (every token after the first at a position). The compare methods build
 * their message lists lazily, so null means no difference, and TokenDiffs bundles the three lists.
 * Other helpers find the first differing character of two strings, count positions, run wildcard
 * tokenization and log token lists.
 */
package com.bradato.test;

import com.bradato.platform.tokenizer.TokenDebugHelper;
import com.bradato.platform.tokenizer.WildcardUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.WildcardTerm;
import com.bradato.sdk.server.tokenization.Tokenizer;
import com.bradato.sdk.token.Position;
import com.bradato.sdk.token.PositionIterator;
import com.bradato.sdk.token.Token;
import com.bradato.sdk.token.TokenIterator;
import com.bradato.sdk.token.TokenList;
import com.bradato.util.BradatoLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Assert;

public class TokenizerTestUtils {
  public static void assertSurfaceTokens(TokenList tokens, String[] expectedTokens) {
    Assert.assertArrayEquals("Expected surface tokens", expectedTokens, getSurfaceTokens(tokens));
  }

  /**
   * Surface tokens are always checked. Offsets, annotations and stacked tokens are checked only
   * when their expected value is non-null, so callers pass null to skip a check.
   */
  public static void assertTokens(TokenList tokens, String[] expectedTokens, Integer[][] expectedOffsets,
      Long[] expectedAnnotations, Map<Integer, String[]> expectedStacked) {
    Assert.assertArrayEquals("Expected surface tokens", expectedTokens, getSurfaceTokens(tokens));
    if (expectedOffsets != null) {
      Assert.assertArrayEquals("Expected surface offsets", expectedOffsets, getSurfaceOffsets(tokens));
    }
    if (expectedAnnotations != null) {
      Assert.assertArrayEquals("Expected surface annotations", expectedAnnotations, getSurfaceAnnotations(tokens));
    }
    if (expectedStacked != null) {
      assertStackedTokens(tokens, expectedStacked);
    }
  }

  /**
   * Positions are checked in ascending index order, so the first failure reported is the lowest
   * position. Only stacked tokens are compared, surface excluded, and case is ignored. A key past
   * the last position yields an empty actual array.
   */
  public static void assertStackedTokens(TokenList tokens, Map<Integer, String[]> expected) {
    List<Integer> keys = new ArrayList<Integer>();
    keys.addAll(expected.keySet());
    Collections.sort(keys);
    for (Integer index : keys) {
      assertArrayEqualsInsensitive("Stacked tokens at index " + index, expected.get(index), getTokensAtPositionIndex(tokens, index, false));
    }
  }

  /**
   * Same ordering as assertStackedTokens, but offsets are compared exactly as [start, end] pairs,
   * with the surface token excluded.
   */
  public static void assertStackedOffsetsAtPositionIndex(TokenList tokens, Map<Integer, Integer[][]> expected) {
    List<Integer> keys = new ArrayList<Integer>();
    keys.addAll(expected.keySet());
    Collections.sort(keys);
    for (Integer index : keys) {
      Assert.assertArrayEquals("Stacked offsets at index " + index, expected.get(index), getOffsetsAtPositionIndex(tokens, index, false));
    }
  }

  /**
   * Compares stacked annotation values per position, surface token excluded, in ascending index
   * order.
   */
  public static void assertStackedAnnotationsAtPositionIndex(TokenList tokens, Map<Integer, Long[]> expected) {
    List<Integer> keys = new ArrayList<Integer>();
    keys.addAll(expected.keySet());
    Collections.sort(keys);
    for (Integer index : keys) {
      Assert.assertArrayEquals("Stacked anotations at index " + index, expected.get(index), getAnnotationsAtPositionIndex(tokens, index, false));
    }
  }


  /**
   * Walks every token through the token iterator, so stacked tokens appear here too, unlike in
   * getSurfaceTokens.
   */
  public static String[] getAllTokens(TokenList tokenList) {
    List<String> tokens = new ArrayList<String>();
    TokenIterator iter = tokenList.iterator();
    while(iter.hasNext()) {
      Token tok = iter.next();
      tokens.add(tok.toString());
    }
    return tokens.toArray(new String[tokens.size()]);
  }

  /**
   * Takes only toks[0] from each position. A position with no tokens is skipped, so the result can
   * be shorter than the position count.
   */
  public static String[] getSurfaceTokens(TokenList tokenList) {
    List<String> tokens = new ArrayList<String>();

    PositionIterator iter = tokenList.positions();
    while(iter.hasNext()) {
      Position pos = iter.next();
      Token[] toks = pos.getTokens();
      if(toks.length > 0) {
        Token tok = toks[0];
        tokens.add(tok.toString());
      }
    }

    return tokens.toArray(new String[tokens.size()]);
  }

  /**
   * Unlike the surface view, every position contributes an entry, which is an empty array when it
   * holds only its surface token or none. The outer length therefore equals the position count,
   * and indices line up with positions.
   */
  public static String[][] getStackedTokens(TokenList tokenList) {
    List<String[]> stacked = new ArrayList<String[]>();
    List<String> tokens = null;

    PositionIterator iter = tokenList.positions();
    while(iter.hasNext()) {
      Position pos = iter.next();
      Token[] toks = pos.getTokens();
      tokens = new ArrayList<String>();
      if (toks != null && toks.length > 1) {
        for (int i = 1; i < toks.length; i++) {
          Token tok = toks[i];
          tokens.add(tok.toString());
        }
      }
      stacked.add(tokens.toArray(new String[tokens.size()]));
    }
    return stacked.toArray(new String[0][0]);
  }

  /**
   * Each token becomes a [start, end] pair. The array handed to toArray is exactly the list size,
   * so its preallocated rows are replaced by the list's own pairs.
   */
  public static Integer[][] getAllOffsets(TokenList tokenList) {
    List<Integer[]> offsets = new ArrayList<Integer[]>();
    TokenIterator iter = tokenList.iterator();
    while(iter.hasNext()) {
      Token tok = iter.next();
      offsets.add(new Integer[] {tok.getStartOffset(), tok.getEndOffset()});
    }
    return offsets.toArray(new Integer[offsets.size()][2]);
  }

  /**
   * Offsets of the first token per position, skipping empty positions as getSurfaceTokens does, so
   * the two arrays stay aligned.
   */
  public static Integer[][] getSurfaceOffsets(TokenList tokenList) {
    List<Integer[]> offsets = new ArrayList<Integer[]>();

    PositionIterator iter = tokenList.positions();
    while(iter.hasNext()) {
      Position pos = iter.next();
      Token[] toks = pos.getTokens();
      if(toks.length > 0) {
        Token tok = toks[0];
        offsets.add(new Integer[] {tok.getStartOffset(), tok.getEndOffset()});
      }
    }

    return offsets.toArray(new Integer[offsets.size()][2]);
  }

  /**
   * One annotation value per token from the token iterator, in the same order as getAllTokens.
   */
  public static Long[] getAllAnnotations(TokenList tokenList) {
    List<Long> annotations = new ArrayList<Long>();
    TokenIterator iter = tokenList.iterator();
    while(iter.hasNext()) {
      Token tok = iter.next();
      annotations.add(tok.getAnnotations());
    }
    return annotations.toArray(new Long[annotations.size()]);
  }

  /**
   * Annotation values of each position's first token, aligned with getSurfaceTokens.
   */
  public static Long[] getSurfaceAnnotations(TokenList tokenList) {
    List<Long> annotations = new ArrayList<Long>();

    PositionIterator iter = tokenList.positions();
    while(iter.hasNext()) {
      Position pos = iter.next();
      Token[] toks = pos.getTokens();
      if(toks.length > 0) {
        Token tok = toks[0];
        annotations.add(tok.getAnnotations());
      }
    }

    return annotations.toArray(new Long[annotations.size()]);
  }

  public static String[] getTokensAtPositionIndex(TokenList tokenList, int index) {
    return getTokensAtPositionIndex(tokenList, index, true);
  }

  /**
   * Positions are counted from 0 by pre-incrementing posIndex from -1. The loop keeps iterating
   * after the match but collects nothing more, and a negative index or one past the end gives an
   * empty array. For a position holding tokens A, B, C, the result is [A, B, C] with the surface
   * token and [B, C] without.
   */
  public static String[] getTokensAtPositionIndex(TokenList tokenList, int index,boolean includeSurfaceToken) {
    List<String> tokens = new ArrayList<String>();

    PositionIterator iter = tokenList.positions();
    int posIndex = -1;
    while(iter.hasNext()) {
      Position pos = iter.next();
      if(++posIndex == index) {
        Token[] toks = pos.getTokens();
        if(includeSurfaceToken && toks.length > 0) {
          Token tok = toks[0];
          tokens.add(tok.toString());
        }
        if (toks.length > 1) {
          for (int i = 1; i<toks.length;i++) {
            Token tok = toks[i];
            tokens.add(tok.toString());
          }
        }
      }
    }

    return tokens.toArray(new String[tokens.size()]);
  }

  public static Long[] getAnnotationsAtPositionIndex(TokenList tokenList, int index) {
    return getAnnotationsAtPositionIndex(tokenList, index, true);
  }

  /**
   * Same position counting and surface-token switch as getTokensAtPositionIndex, collecting
   * annotation values instead of strings.
   */
  public static Long[] getAnnotationsAtPositionIndex(TokenList tokenList, int index, boolean includeSurfaceToken) {
    List<Long> annotations = new ArrayList<Long>();

    PositionIterator iter = tokenList.positions();
    int posIndex = -1;
    while(iter.hasNext()) {
      Position pos = iter.next();
      if(++posIndex == index) {
        Token[] toks = pos.getTokens();
        if(includeSurfaceToken && toks.length > 0) {
          Token tok = toks[0];
          annotations.add(tok.getAnnotations());
        }
        if (toks.length > 1) {
          for (int i = 1; i<toks.length;i++) {
            Token tok = toks[i];
            annotations.add(tok.getAnnotations());
          }
        }
      }
    }

    return annotations.toArray(new Long[annotations.size()]);
  }

  public static Integer[][] getOffsetsAtPositionIndex(TokenList tokenList, int index) {
    return getOffsetsAtPositionIndex(tokenList, index, true);
  }

  /**
   * Same position counting as getTokensAtPositionIndex, returning one [start, end] pair per
   * selected token.
   */
  public static Integer[][] getOffsetsAtPositionIndex(TokenList tokenList, int index, boolean includeSurfaceToken) {
    List<Integer[]> offsets = new ArrayList<Integer[]>();

    PositionIterator iter = tokenList.positions();
    int posIndex = -1;
    while(iter.hasNext()) {
      Position pos = iter.next();
      if(++posIndex == index) {
        Token[] toks = pos.getTokens();
        if(includeSurfaceToken && toks.length > 0) {
          Token tok = toks[0];
          offsets.add(new Integer[] {tok.getStartOffset(), tok.getEndOffset()});
        }
        if (toks.length > 1) {
          for (int i = 1; i < toks.length; i++) {
            Token tok = toks[i];
            offsets.add(new Integer[] {tok.getStartOffset(), tok.getEndOffset()});
        }
      }
    }
  }

  return offsets.toArray(new Integer[offsets.size()][2]);
}


  /**
   * When case-insensitive, both arrays are lower-cased with the default locale before comparing.
   * Null arrays and null entries pass through unchanged, so null still only equals null.
   */
  public static void assertArrayEquals(String msg, String[] expected, String[] actual, boolean caseSensitive) {
    if(caseSensitive) {
      Assert.assertArrayEquals(msg, expected, actual);
    } else {
      String[] expectedLowerCase = (expected == null)?null:lowerCaseArray(expected);
      String[] actualLowerCase = (actual == null)?null:lowerCaseArray(actual);
      Assert.assertArrayEquals(msg, expectedLowerCase, actualLowerCase);
    }
  }

  public static void assertArrayEqualsSensitive(String msg, String[] expected, String[] actual) {
    assertArrayEquals(msg, expected, actual, true);
  }

  public static void assertArrayEqualsInsensitive(String msg, String[] expected, String[] actual) {
    assertArrayEquals(msg, expected, actual, false);
  }

  public static String[] lowerCaseArray(String[] input) {
    if (input == null) return null;
    String[] output = new String[input.length];
    for (int i=0; i < input.length;i++) {
      output[i] = (input[i] == null)?null:input[i].toLowerCase();
    }
    return output;
  }

  /**
   * Compares the two lists' entries at the same index over all tokens, not just surface ones.
   */
  public static TokenDiffs getTokenDiffs(int index, List<TokenList> tokens1, List<TokenList> tokens2) {
    return getTokenDiffs(tokens1.get(index), tokens2.get(index), false);
  }

  public static TokenDiffs getTokenDiffs(int index, List<TokenList> tokens1, List<TokenList> tokens2, boolean surfaceOnly) {
    return getTokenDiffs(tokens1.get(index), tokens2.get(index), surfaceOnly);
  }

  /**
   * The three compare calls are independent, so one result can hold token, offset and annotation
   * differences together.
   */
  public static TokenDiffs getTokenDiffs(TokenList tokens1, TokenList tokens2, boolean surfaceOnly) {
    TokenDiffs diffs = new TokenDiffs();
    diffs.setTokenDiffs(compareTokens(tokens1, tokens2, surfaceOnly));
    diffs.setOffsetDiffs(compareOffsets(tokens1, tokens2, surfaceOnly));
    diffs.setAnnotationDiffs(compareAnnotations(tokens1, tokens2, surfaceOnly));
    return diffs;
  }

  /**
   * A size mismatch is reported as a single message and the arrays are not compared. Otherwise
   * diffs stays null unless compareArray finds a difference.
   */
  public static List<String> compareTokens(TokenList tokens1, TokenList tokens2, boolean surfaceOnly) {
    List<String> diffs = null;
    if(tokens1.size() != tokens2.size()) {
      if(diffs == null) diffs = new ArrayList<String>();
      diffs.add("Tokens 1 size is " + tokens1.size() + " Tokens 2 size is " + tokens2.size());
    } else {
      String[] toks1 = (surfaceOnly)?getSurfaceTokens(tokens1):getAllTokens(tokens1);
      String[] toks2 = (surfaceOnly)?getSurfaceTokens(tokens2):getAllTokens(tokens2);
      diffs = compareArray(diffs, toks1, toks2);
    }
    return diffs;
  }

  /**
   * Same flow as compareTokens, with [start, end] pairs compared element by element through
   * compareArray's recursion.
   */
  public static List<String> compareOffsets(TokenList tokens1, TokenList tokens2, boolean surfaceOnly) {
    List<String> diffs = null;
    if(tokens1.size() != tokens2.size()) {
      if(diffs == null) diffs = new ArrayList<String>();
      diffs.add("Tokens 1 size is " + tokens1.size() + " Tokens 2 size is " + tokens2.size());
    } else {
      Integer[][] objs1 = (surfaceOnly)?getSurfaceOffsets(tokens1):getAllOffsets(tokens1);
      Integer[][] objs2 = (surfaceOnly)?getSurfaceOffsets(tokens2):getAllOffsets(tokens2);
      diffs = compareArray(diffs, objs1, objs2);
    }
    return diffs;
  }

  public static List<String> compareAnnotations(TokenList tokens1, TokenList tokens2, boolean surfaceOnly) {
    List<String> diffs = null;
    if(tokens1.size() != tokens2.size()) {
      if(diffs == null) diffs = new ArrayList<String>();
      diffs.add("Tokens 1 size is " + tokens1.size() + " Tokens 2 size is " + tokens2.size());
    } else {
      Long[] toks1 = (surfaceOnly)?getSurfaceAnnotations(tokens1):getAllAnnotations(tokens1);
      Long[] toks2 = (surfaceOnly)?getSurfaceAnnotations(tokens2):getAllAnnotations(tokens2);
      diffs = compareArray(diffs, toks1, toks2);
    }
    return diffs;
  }

  /**
   * Reports a length mismatch and still compares the common prefix. Nested arrays are compared
   * recursively, so for offset pairs the reported item index is within the pair: 0 for start, 1
   * for end. For example, [[0,3],[4,7]] against [[0,3],[4,8]] adds "Item 1 differs 7 and 8". The
   * list is created on the first difference.
   */
  public static List<String> compareArray(List<String> diffs, Object[] objs1, Object[] objs2) {
    if(objs1.length != objs2.length) {
      if(diffs == null) diffs = new ArrayList<String>();
      diffs.add("Array 1 length is " + objs1.length + " Array 2 length is " + objs2.length);
    }
    for(int i=0; i<Math.min(objs1.length, objs2.length);i++) {
      if(objs1[i] instanceof Object[] && objs2[i] instanceof Object[]) {
        diffs = compareArray(diffs, (Object[])objs1[i], (Object[])objs2[i]);
      } else if(!objs1[i].equals(objs2[i])) {
        if(diffs == null) diffs = new ArrayList<String>();
        diffs.add("Item " + i + " differs " + objs1[i] + " and " + objs2[i]);
      }
    }
    return diffs;
  }

  /**
   * Mutates the list in place, setting the annotations of each token from the iterator to 0.
   */
  public static void stripAnnotations(TokenList tokens) {
    TokenIterator iter = tokens.iterator();
    while (iter.hasNext()) {
      Token token = iter.next();
      token.setAnnotations(0L);
    }
  }

  /**
   * Holds the three message lists from getTokenDiffs, each null when that aspect had no
   * difference.
   */
  public static class TokenDiffs {
    List<String> tokenDiffs;
    List<String> offsetDiffs;
    List<String> annotationDiffs;

    public List<String> getTokenDiffs() {
      return tokenDiffs;
    }
    public void setTokenDiffs(List<String> tokenDiffs) {
      this.tokenDiffs = tokenDiffs;
    }
    public List<String> getOffsetDiffs() {
      return offsetDiffs;
    }
    public void setOffsetDiffs(List<String> offsetDiffs) {
      this.offsetDiffs = offsetDiffs;
    }
    public List<String> getAnnotationDiffs() {
      return annotationDiffs;
    }
    public void setAnnotationDiffs(List<String> annotationDiffs) {
      this.annotationDiffs = annotationDiffs;
    }

    /**
     * True only when all three lists are null. A non-null list would count as a difference even if
     * empty, though the compare methods only create a list when adding a message.
     */
    public boolean isSame() {
      return tokenDiffs == null && offsetDiffs == null && annotationDiffs == null;
    }

    /**
     * Prints "identical" when nothing differs. Otherwise it prints each category's messages one
     * per line, or a single line saying that category is identical.
     */
    @Override
    public String toString() {
      StringBuilder buffy = new StringBuilder();

      if(isSame()) {
        buffy.append("identical");
      } else {
        if(tokenDiffs != null) {
          for(String diff:tokenDiffs) {
            buffy.append(diff).append("\n");
          }
        } else {
          buffy.append("Token strings identical").append("\n");
        }
        if(offsetDiffs != null) {
          for(String diff:offsetDiffs) {
            buffy.append(diff).append("\n");
          }
        } else {
          buffy.append("Offsets identical").append("\n");
        }
        if(annotationDiffs != null) {
          for(String diff:annotationDiffs) {
            buffy.append(diff).append("\n");
          }
        } else {
          buffy.append("Annotations identical").append("\n");
        }
      }

      return buffy.toString();
    }
  }

  /**
   * Scans up to the longer length and stops at the first index where a character differs or one
   * string ends. It returns, from each string, up to showBefore characters before that index and
   * showAfter characters from it. For "abcd" against "abXd" with showBefore 1 and showAfter 2, i
   * is 2 and the excerpts are "bcd" and "bXd". Returns null when the strings are equal.
   */
  public static DiffResult getDiff(String compare, String to, int showBefore, int showAfter) {
    for(int i=0;i<Math.max(compare.length(), to.length());i++) {
      if(i >= compare.length() || i >= to.length() || compare.charAt(i) != to.charAt(i)) {
        return new DiffResult(i, compare.substring(Math.max(0, i-showBefore), Math.min(i+showAfter, compare.length())),
            to.substring(Math.max(0, i-showBefore), Math.min(i+showAfter, to.length())));
      }
    }
    return null;
  }

  /**
   * Position of the first difference plus the surrounding excerpt of each string, as produced by
   * getDiff.
   */
  public static class DiffResult {
    private int index = -1;
    private String str1;
    private String str2;

    public DiffResult(int index, String str1, String str2) {
      this.index = index;
      this.str1 = str1;
      this.str2 = str2;
    }

    public int getIndex() {
      return index;
    }
    public void setIndex(int index) {
      this.index = index;
    }
    public String getStr1() {
      return str1;
    }
    public void setStr1(String str1) {
      this.str1 = str1;
    }
    public String getStr2() {
      return str2;
    }
    public void setStr2(String str2) {
      this.str2 = str2;
    }
  }

  /**
   * A null list counts as 0 positions, and positions are counted by exhausting the iterator.
   */
  public static int countPositions(TokenList tokens) {
    int numPos = 0;
    if(tokens != null) {
      PositionIterator posIter = tokens.positions();
      while(posIter.hasNext()) {
        posIter.next();
        numPos++;
      }
    }
    return numPos;
  }

  /**
   * Tokenizes input as a wildcard term for the given locale, logs input and output when log is
   * non-null, and fails the test if the result is null.
   */
  public static Phrase processWildcard(BradatoLogger log, Tokenizer tokenizer, Locale locale, String input)
      throws BradatoException {
    if(log != null) log.info("Wildcard Tokens (input): %s", input);

    Phrase tokens = WildcardUtils.tokenize(tokenizer, null, locale, new WildcardTerm(input));

    if(log != null) log.info("Wildcard Tokens (output): %s", tokens);

    Assert.assertNotNull("Tokens not null", tokens);

    return tokens;
  }

  /**
   * Runs processWildcard on each input in order, so the returned list lines up with inputs.
   */
  public static List<Phrase> processWildcards(BradatoLogger log, String msg, Tokenizer tokenizer, Locale locale,
      String[] inputs)
          throws BradatoException {
    if(msg != null && log != null) log.info("%s", msg);

    List<Phrase> tokensList = new ArrayList<Phrase>();

    for(String input:inputs) {
      tokensList.add(processWildcard(log, tokenizer, locale, input));
    }

    return tokensList;
  }

  /**
   * Unlike the wildcard helpers, log must be non-null here. The second, readable line comes from
   * TokenDebugHelper only when readable is true.
   */
  public static void logTokens(BradatoLogger log, Locale locale, TokenList tokens, boolean readable) {
    log.info("Tokens (%s) (1): %s", locale, tokens.toString());
    if(readable) {
      log.info("Tokens (%s) (2): %s", locale, TokenDebugHelper.debugTokenList(tokens));
    }
  }
}

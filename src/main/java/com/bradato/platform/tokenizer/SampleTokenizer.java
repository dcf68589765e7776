/*
 * Splits each token that lacks the TOKENIZED annotation at spaces into annotated sub-tokens with
 * absolute offsets. Tokens already annotated pass through unchanged. A per-field budget from
 * getMaxTokens caps how many tokens are created. Once the budget reaches zero, every later token
 * in the list is dropped, and the remainder is stored on the list. The String overload wraps a
 * non-empty value in a single-token list and runs the same pass.
 */
package com.bradato.platform.tokenizer;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.token.Token;
import com.bradato.sdk.token.TokenAnnotation;
import com.bradato.sdk.token.TokenIterator;
import com.bradato.sdk.token.TokenList;

import java.util.Locale;

public final class SampleTokenizer extends AbstractTokenizer {
  @Override
  public void tokenize(SchemaField field, Locale locale, TokenList tokens) throws BradatoException {
    TokenIterator iter = tokens.iterator();
    int maxTokens = getMaxTokens(field);
    while (iter.hasNext()) {
      Token token = iter.next();
      int startOffset = token.getStartOffset();
      
      // split untokenized tokens on spaces
      if (!token.containsAnnotation(TokenAnnotation.TOKENIZED)) {
        // The first piece keeps the original token's position increment; each later piece gets 1.
        int increment = iter.getPositionIncrement();
        iter.remove();
        int start = 0;
        // For example, "ab  c" at offset 10 yields "ab" spanning 10–12 and "c" spanning 14–15; the
        // start < i test skips the empty gap between the two spaces.
        for (int i = 0; i < token.length(); i++) {
          if (token.charAt(i) == ' ') {
            if (start < i) {
              Token newToken = token.subSequence(start, i);
              newToken.setAnnotation(TokenAnnotation.TOKENIZED);
              newToken.setStartOffset(startOffset + start);
              newToken.setEndOffset(startOffset + i);
              iter.add(newToken, increment);
              increment = 1;
              maxTokens--;
              if (maxTokens == 0) {
                break;
              }
            }
            start = i + 1;
          }
        }
        if (maxTokens != 0 && start < token.length()) {
          Token newToken = token.subSequence(start, token.length());
          newToken.setAnnotation(TokenAnnotation.TOKENIZED);
          newToken.setStartOffset(startOffset + start);
          newToken.setEndOffset(startOffset + token.length());
          iter.add(newToken, increment);
          maxTokens--;
        }
        // Exhausting the budget removes every token still after the cursor, which also ends the
        // outer loop.
        if (maxTokens == 0) {
          while (iter.hasNext()) {
            iter.next();
            iter.remove();
          }
        }
      }
    }
    tokens.setMaxRemainingTokens(maxTokens);
  }
  
  @Override
  public TokenList tokenize(SchemaField field, Locale locale, String value) throws BradatoException {
    TokenList tokens = new TokenList();
    if (value != null && value.length() > 0) {
      tokens.add(value);
      tokenize(field, locale, tokens);
    }
    return tokens;
  }

}

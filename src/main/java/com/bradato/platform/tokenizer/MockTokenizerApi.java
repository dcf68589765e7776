package com.bradato.platform.tokenizer;

import com.bradato.sdk.server.tokenization.Tokenizer;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;

/**
 * The MockTokenizerApi supports the "default" tokenizer, "english" (the default value) and "alphanum".
 * 
 * <p>"default" and "english" map to an {@link EnglishTokenizer}, "alphanum" maps to {@link AlphaNumericTokenizer}
 * 
 * <p>Additional tokenizers can be added by implementing a variation of:
 * 
 * <pre>
 * BradatoAssemblies.asA(MockPlatformAssembly.class).then(new Configurator() {
 *   public void configure() {
 *     bean(...).bradatoTokenizerApi().addTokenizer("alphanum", new AlphaNumericTokenizer());
 *   }
 * });
 * </pre>
 */
public class MockTokenizerApi extends AbstractTokenizerApi {
  private static final AlphaNumericTokenizer alphanum = new AlphaNumericTokenizer();
  private static final EnglishTokenizer english = new EnglishTokenizer();
  static {
    try {
      // The shared English tokenizer is initialized once at class load; a failure aborts class
      // initialization.
      english.afterPropertiesSet();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  private Map<String,Tokenizer> tokenizers = null;
  
  /**
   * Adds the tokenizer as the registered tokenizer for the following name.
   * @param name The tokenizer name.
   * @param t The tokenizer.
   */
  public void addTokenizer(final String name, final Tokenizer t) {
    // Tokenizers are initialized before registration, so a failing one never enters the map.
    if (t instanceof InitializingBean) {
      try {
        ((InitializingBean) t).afterPropertiesSet();
      } catch (Exception e) {
        throw new RuntimeException("Failed to initialize tokenizer", e);
      }
    }
    
    // The map is created on first use; while it is null, only the built-in names resolve.
    if (tokenizers == null) {
      tokenizers = new HashMap<String, Tokenizer>();
    }
    
    // Adding an existing name replaces it, and registering "default", "english" or "alphanum"
    // overrides the built-in, since get() checks the map first.
    tokenizers.put(name, t);
  }
  
  /**
   * Gets the tokenizer with the specified name. Registered tokenizers take precedence; otherwise "default" and
   *  "english" map to an {@link EnglishTokenizer}, "alphanum" maps to {@link AlphaNumericTokenizer}. If any other
   *  value is provided, a null is returned.
   * @param name The tokenizer.
   * @return The tokenizer for this name or null if the tokenizer is not registered.
   */
  private Tokenizer get(final String name) {
    if (tokenizers != null) {
      Tokenizer t = tokenizers.get(name);
      if (t != null) return t;
    }
      
    if (name.equals("default")) {
      return english;
    }
    if (name.equals("english")) {
      return english;
    }
    else if (name.equals("alphanum")) {
      return alphanum;
    }

    return null;
  }
  
  @Override
  public boolean isTokenizerRegistered(final String name) {
    return get(name) != null;
  }
  
  @Override
  public Tokenizer getTokenizer(final String name) {
    Tokenizer t = get(name);
    // Unknown names fall back to "default", which resolves to English unless overridden, so this
    // never returns null.
    return t != null ? t : get("default");  // default, english
  }
}

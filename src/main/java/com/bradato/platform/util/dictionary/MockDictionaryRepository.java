/*
 * Keeps synonym, acronym, stopword and spellcheck dictionaries in four maps, each keyed by name
 * plus locale. The File overloads convert to a URI. The URI overloads build a dictionary from the
 * file and store it. Synonym and acronym builds read the current caseSensitive flag and, when not
 * punctuation sensitive, use an AlphaNumericTokenizer. Stopword builds read only the case flag,
 * and spellcheck builds read neither. The flags are read at build time, so the setters must be
 * called before the add calls they should affect. Lookups return null for an unknown key, and
 * close empties all four maps.
 */
package com.bradato.platform.util.dictionary;

import com.bradato.platform.tokenizer.AlphaNumericTokenizer;
import com.bradato.sdk.BradatoException;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.util.fst.FST;

/**
 * Implementation of the DictionaryRepository API which is purely in memory.
 */
public class MockDictionaryRepository implements DictionaryRepository {

    /**
     * Defaults are case-insensitive and punctuation-sensitive.
     */
    private boolean caseSensitive = false;
    private boolean punctSensitive = true;
    
    /**
     * Adding again under the same name and locale replaces the earlier dictionary in that map.
     */
    private Map<Key, DictionaryReference<TermExpansion>> syn = new HashMap<>();
    private Map<Key, DictionaryReference<TermExpansion>> acro = new HashMap<>();
    private Map<Key, DictionaryReference<Integer>> stop = new HashMap<>();
    private Map<Key, DictionaryReference<FST<Long>>> spell = new HashMap<>();
    
    public void close() {
        this.syn.clear();
        this.acro.clear();
        this.stop.clear();
        this.spell.clear();
    }
    
    /**
     * Configures whether the dictionaries added after calling this method will be
     * case sensitive.
     * @param value True if case sensitive.
     */
    public void setCaseSensitive(final boolean value) {
        this.caseSensitive = value;
    }
    
    /**
     * Configures whether the synonym and acronym dictionaries added after calling
     * this method are punctuation sensitive; when not, they are tokenized with the
     * alpha-numeric tokenizer.
     * @param value true if raw tokenization should be used
     */
    public void setPunctuationSensitive(final boolean value) {
        this.punctSensitive = value;
    }

    public void addSynonymDictionary(final String name, final Locale locale, final File file) throws Exception {
        this.addSynonymDictionary(name, locale, file.toURI());
    }
    
    public void addSynonymDictionary(final String name, final Locale locale, final URI file) throws Exception {
        ExpansionDictionaryBuilder builder = new ExpansionDictionaryBuilder();
        builder.setCaseSensitive(this.caseSensitive);
        // When punctuation sensitive, no tokenizer is set here and the builder keeps its own
        // setting.
        if (!punctSensitive) {
            builder.setTokenizer(new AlphaNumericTokenizer());
        }
        builder.addTerms(file);
        this.addSynonymDictionary(name, locale, builder.getDictionary());
    }
    
    public void addSynonymDictionary(final String name, final Locale locale, 
                                      final DictionaryReference<TermExpansion> dict) {
        // A prebuilt dictionary is stored as given; the case and punctuation flags play no part
        // here.
        this.syn.put(new Key(name, locale), dict);
    }
    
    public void addAcronymDictionary(final String name, final Locale locale, 
                                      final File file) throws Exception {
        this.addAcronymDictionary(name, locale, file.toURI());
    }
    
    public void addAcronymDictionary(final String name, final Locale locale, 
                                     final URI file) throws Exception {
        ExpansionDictionaryBuilder builder = new ExpansionDictionaryBuilder();
        builder.setCaseSensitive(this.caseSensitive);
        if (!punctSensitive) {
            builder.setTokenizer(new AlphaNumericTokenizer());
        }
        builder.addTerms(file);
        // Built exactly like a synonym dictionary but stored in the acronym map.
        this.acro.put(new Key(name, locale), builder.getDictionary());
    }
    
    public void addStopwordDictionary(final String name, final Locale locale, 
                                       final File file) throws Exception {
        this.addStopwordDictionary(name, locale, file.toURI());
    }
    
    public void addStopwordDictionary(final String name, final Locale locale, 
                                      final URI file) throws Exception {
        TermDictionaryBuilder builder = new TermDictionaryBuilder();
        // Stopword builds take the case flag but never a tokenizer.
        builder.setCaseSensitive(this.caseSensitive);
        builder.addTerms(file);
        this.stop.put(new Key(name, locale), builder.getDictionary());
    }
    
    public void addSpellcheckDictionary(final String name, final Locale locale, 
                                          final File file) throws Exception {
        this.addSpellcheckDictionary(name, locale, file.toURI());
    }
    
    public void addSpellcheckDictionary(final String name, final Locale locale, 
                                        final URI file) throws Exception {
        // Spellcheck builds ignore both sensitivity flags.
        SpellDictionaryBuilder builder = new SpellDictionaryBuilder();
        builder.addTerms(file);
        this.spell.put(new Key(name, locale), builder.getDictionary());
    }
    
    public EntityDictionary getEntityDictionary(final String name, final Locale locale) throws BradatoException {
        // Returns null for every name and locale.
        return null;
    }

    public DictionaryReference<Integer> getStopwordDictionary(final String name, final Locale locale) throws BradatoException {
        return this.stop.get(new Key(name, locale));
    }

    public DictionaryReference<FST<Long>> getSpellcheckDictionary(final String name, final Locale locale) throws BradatoException {
        return this.spell.get(new Key(name, locale));
    }

    public DictionaryReference<TermExpansion> getSynonymDictionary(final String name, final Locale locale) throws BradatoException {
        return this.syn.get(new Key(name, locale));
    }

    public DictionaryReference<TermExpansion> getAcronymDictionary(final String name, final Locale locale) throws BradatoException {
        return this.acro.get(new Key(name, locale));
    }
    
    /**
     * Locales are compared by language tag, so Locale.US and new Locale("en", "US") both become
     * "en-US" and give equal keys. A null locale maps to an empty tag, and real locales never
     * produce that tag, so such a key matches only other null-locale lookups.
     */
    private static class Key {
        private final String name;
        private final String locale;

        public Key(final String name, final Locale locale) {
            this.name = name;
            this.locale = locale != null ? locale.toLanguageTag() : "";
        }

        @Override
        public int hashCode() {
            // XOR of the two hashes keeps equal keys hashing equally. The name must be non-null or
            // hashCode and equals throw NullPointerException.
            return this.name.hashCode() ^ this.locale.hashCode();
        }
        
        @Override
        public boolean equals(final Object other) {
            if (other instanceof Key) {
                final Key o = (Key)other;
                return this.name.equals(o.name) && 
                       this.locale.equals(o.locale);
            }
            return false;
        }
    }
}

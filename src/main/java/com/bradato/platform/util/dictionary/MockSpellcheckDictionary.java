/*
 * Spellcheck dictionary unit: when initialized as a bean, it adds its resolved file under its name
 * and locale.
 */
package com.bradato.platform.util.dictionary;

import java.net.URI;

public class MockSpellcheckDictionary extends MockDictionary {

    @Override
    protected void addDictionary(final MockDictionaryRepository repo, final URI uri) throws Exception {
        repo.addSpellcheckDictionary(this.getName(), this.getLocale(), uri);        
    }
}

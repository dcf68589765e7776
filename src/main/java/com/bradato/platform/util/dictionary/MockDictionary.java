package com.bradato.platform.util.dictionary;

import com.bradato.bus.Resources;

import java.net.URI;
import java.util.Locale;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for dictionary units in a test class.
 */
public abstract class MockDictionary implements InitializingBean {

    private String name = null;
    private Locale locale = null;
    private String path = null;
    
    @Autowired
    private MockDictionaryRepository repo = null;
    
    /**
     * The name the dictionary is registered under.
     * @return The name.
     */
    public String getName() {
        return this.name;
    }
    
    public void setName(final String value) {
        this.name = value;
    }
    
    /**
     * The locale of the file being loaded.
     * @return A locale or null.
     */
    public Locale getLocale() {
        return this.locale;
    }
    
    public void setLocale(final Locale value) {
        this.locale = value;
    }
    
    /**
     * The path of the file being loaded, resolved as a config resource.
     * @return The path.
     */
    public String getPath() {
        return this.path;
    }
    
    public void setPath(final String value) {
        this.path = value;
    }

    /**
     * Runs after Spring has set the properties and injected the repository, so path, name and
     * locale must be set by then. The path is resolved as a config resource.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        this.addDictionary(this.repo, Resources.getConfigResourceUri(this.path));
    }
    
    /**
     * Called once per bean; an exception here fails the bean's initialization.
     */
    protected abstract void addDictionary(MockDictionaryRepository repo, URI uri) throws Exception;
}

package com.bradato.util;

import com.bradato.app.config.Configuration;
import com.bradato.platform.util.DefaultSchemaUtil;
import com.bradato.sdk.schema.Schema;

/**
 * A subclass of DefaultSchemaUtil which has only the Schema you send in...
 * 
 */
public class MockSchemaApi extends DefaultSchemaUtil {
    /**
     * The default schema is added first, then the others in order, into one Configuration that
     * replaces the runtime configuration.
     */
    public MockSchemaApi(Schema defaultSchema, Schema... schemas ) {
        Configuration cfg = new Configuration("mockitup");
        cfg.addSchema( defaultSchema );
        for( Schema s : schemas ) {
            cfg.addSchema( s );
        }

        super.updateRuntimeConfiguration( cfg );
    }

}

package com.bradato.platform.util;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.server.component.configuration.SchemaUtilAware;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory SchemaUtil; each instance has its own repository map.
 */
public class MockSchemaUtil extends AbstractSchemaUtil {
    SchemaRepository schemaRepo = new MockSchemaRepository();

    public SchemaRepository getSchemaRepository() {
        return schemaRepo;
    }
 
    
    private final class MockSchemaRepository implements SchemaRepository {
        private final Map<String, Schema> schemas = new HashMap<>();
        
        @Override
        public Schema getDefaultSchema() {
            return schemas.get("default");
        }

        @Override
        public Schema getSchema(String name) {
            return schemas.get(name);
        }

        @Override
        public Schema addSchema(Schema schema) {
            // Replaces any schema with the same name and returns the one replaced, or null.
            return schemas.put(schema.getName(), schema);
        }

        public void removeSchema(String name) {
            schemas.remove(name);
        }
    }

    
    public void setDefaultSchema(Schema schema) {
        // Stored under its own name and under the "default" key. A second call replaces the
        // default, but the earlier schema stays reachable by name.
        schemaRepo.addSchema(schema);
        ((MockSchemaRepository) schemaRepo).schemas.put("default", schema);
    }
    
    /**
     * Creates a new mock SchemaUtil and hands it to the given bean.
     * @param bean The bean that receives the new schema util.
     * @param schema If non-null, then the schema will be added to the
     *     mock schema util.
     * @return the new mock schema util.
     */
    public static MockSchemaUtil update(SchemaUtilAware bean, Schema schema) {
        final MockSchemaUtil util = new MockSchemaUtil();        
        if (schema != null) {
            util.setDefaultSchema(schema);
        }
        // The schema is registered before the bean receives the util, so the bean sees it at once.
        bean.updateSchemaUtil(util);
        return util;
    }
    
    
    public Schema getDefaultSchema() {   
        return getSchemaRepository().getDefaultSchema();
    }

    
    /**
     * Unknown names fall back to the default schema. Throws IllegalArgumentException only when
     * neither exists.
     */
    public Schema getSchema(String schemaName) {
        Schema schema = null;
        if (getSchemaRepository() != null) {
            schema = getSchemaRepository().getSchema(schemaName);
        }
        if (schema == null) {
            schema = getDefaultSchema();
        }
        if (schema == null) {
            throw new IllegalArgumentException("No schema named " + schemaName + " found and default schema NOT registered");
        }
        return schema;
    }
}

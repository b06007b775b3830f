/*
 * Stand-in for the host platform's main entity metadata: the entity's schema
 * (kd.bos.host.EntitySchema) with its field display names.
 */
package kd.bos.entity;

import kd.bos.host.EntitySchema;

/**
 * The metadata of one entity.
 */
public class MainEntityType {

    private final EntitySchema schema;

    /** Metadata over the given schema. */
    public MainEntityType(EntitySchema schema) {
        this.schema = schema;
    }

    /**
     * The display name of a field key or dotted path, from the schema ("text|Bill number"); the key
     * itself when the schema gives none. A key the entity lacks throws.
     */
    public String getDisplayName(String fieldKey) {
        String displayName = schema.resolve(fieldKey).displayName;
        return displayName != null ? displayName : fieldKey;
    }
}

/*
 * Stand-in for the host platform's metadata cache: entity metadata from the stand-in schemas
 * (metadata/<entity>.json, see kd.bos.host.EntitySchema).
 */
package kd.bos.entity;

import kd.bos.host.EntitySchema;

/**
 * Looks up entity metadata.
 */
public class EntityMetadataCache {

    /** The metadata of the entity; throws for an unknown entity. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType(EntitySchema.of(entityNumber));
    }
}

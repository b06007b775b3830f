/*
 * Stand-in for the host platform's business-data service: loads full records from the in-memory
 * store (kd.bos.host.DataStore) as copies, and creates new empty ones. Every load returns the
 * whole record; selectProperties are only checked against the schema (an unknown one throws).
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.EntitySchema;
import kd.bos.orm.query.QFilter;

/**
 * Loads and creates records.
 */
public class BusinessDataServiceHelper {

    /** The records meeting the filters (all when filters is null). */
    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        return load(entityNumber, selectProperties, filters, null, -1);
    }

    /** The first top records meeting the filters, in the given order. */
    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters, String orderBy, int top) {
        check(entityNumber, selectProperties);
        return DataStore.select(entityNumber, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    /** The record with the pk, or null. */
    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return DataStore.find(entityNumber, pk);
    }

    /** The record with the pk, or null. */
    public static DynamicObject loadSingle(Object pk, String entityNumber, String selectProperties) {
        check(entityNumber, selectProperties);
        return DataStore.find(entityNumber, pk);
    }

    /** The first record meeting the filters, or null. */
    public static DynamicObject loadSingle(String entityNumber, QFilter[] filters) {
        List<DynamicObject> found = DataStore.select(entityNumber, filters, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first record meeting the filters, or null. */
    public static DynamicObject loadSingle(String entityNumber, String selectProperties, QFilter[] filters) {
        check(entityNumber, selectProperties);
        return loadSingle(entityNumber, filters);
    }

    /** A new empty record of the entity (not yet stored). */
    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(EntitySchema.of(entityNumber));
    }

    /** A new empty record of the entity (not yet stored); the flag and option are not used. */
    public static DynamicObject newDynamicObject(String entityNumber, boolean b, OperateOption option) {
        return newDynamicObject(entityNumber);
    }

    /** Throws when a selected property is not a field (path) of the entity. */
    private static void check(String entityNumber, String selectProperties) {
        EntitySchema schema = EntitySchema.of(entityNumber);
        for (String property : selectProperties.split(",")) {
            schema.resolve(property);
        }
    }
}

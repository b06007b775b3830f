/*
 * Stand-in for the host platform's data entity: the values of one record, entry row or query row
 * by field key. A record's keys are those of its schema (kd.bos.host.EntitySchema): reading or
 * writing any other key throws, an unset value reads as its type's default, a reference is held as
 * its pk and loaded on first read, and a dotted key reads through references and rows. A query row
 * has no schema: its keys are the selected paths.
 */
package kd.bos.dataentity.entity;

import com.fasterxml.jackson.annotation.JsonValue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.host.DataStore;
import kd.bos.host.EntitySchema;

/**
 * One record, entry row or query row.
 */
public class DynamicObject {

    private final EntitySchema schema;

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** An empty object of the given schema; null gives a query row. */
    public DynamicObject(EntitySchema schema) {
        this.schema = schema;
    }

    /** The schema (stand-in only); null for a query row. */
    public EntitySchema schema() {
        return schema;
    }

    /** The stored values by key, a reference as its object or pk (stand-in only; also its JSON form). */
    @JsonValue
    public Map<String, Object> values() {
        return values;
    }

    /**
     * The value of a key or dotted path: a reference gives its object (null when unset or missing),
     * its {@code _id} key the pk, an entry or multi-reference its rows, an unset value the default.
     */
    public Object get(String property) {
        if (schema == null) {
            if (!values.containsKey(property)) {
                throw new IllegalArgumentException("query row has no field '" + property + "'");
            }
            return values.get(property);
        }
        if (property.indexOf('.') > 0) {
            Object found = EntitySchema.first(this, property, false);
            return found != null ? found : EntitySchema.defaultValue(schema.resolve(property));
        }
        EntitySchema.Field f = schema.field(property);
        Object v = values.get(f.key);
        switch (f.kind) {
            case "refid":
                Object ref = values.get(f.key.substring(0, f.key.length() - 3));
                Object pk = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
                return pk != null ? pk : EntitySchema.defaultValue(f);
            case "ref":
                if (v == null || v instanceof DynamicObject) {
                    return v;
                }
                DynamicObject loaded = DataStore.find(f.target, v);
                if (loaded != null) {
                    values.put(f.key, loaded);
                }
                return loaded;
            case "entry":
            case "mref":
                if (v == null) {
                    v = new DynamicObjectCollection(f.rows);
                    values.put(f.key, v);
                }
                return v;
            default:
                return v != null ? v : EntitySchema.defaultValue(f);
        }
    }

    /**
     * Sets a value, converted to the field's type. A reference takes an object or a pk, its
     * {@code _id} key a pk; an entry or multi-reference takes a DynamicObjectCollection.
     */
    public void set(String property, Object value) {
        if (schema == null) {
            values.put(property, value);
            return;
        }
        EntitySchema.Field f = schema.field(property);
        if ("refid".equals(f.kind)) {
            values.put(f.key.substring(0, f.key.length() - 3), EntitySchema.convert(f, value));
        } else if ((value instanceof DynamicObject && "ref".equals(f.kind)) || "entry".equals(f.kind) || "mref".equals(f.kind)) {
            values.put(f.key, value);
        } else {
            values.put(f.key, EntitySchema.convert(f, value));
        }
    }

    /** The value as text: an ltext's text, a reference's pk; null only for an unset date or reference. */
    public String getString(String property) {
        Object v = get(property);
        return v == null ? null : EntitySchema.text(v);
    }

    /** The value as a decimal. */
    public BigDecimal getBigDecimal(String property) {
        Object v = get(property);
        return v == null ? null : EntitySchema.number(v);
    }

    /** The value as a boolean: true, "true" or "1". */
    public boolean getBoolean(String property) {
        Object v = get(property);
        return v != null && EntitySchema.bool(v);
    }

    /** The value as a date; null when unset. */
    public Date getDate(String property) {
        Object v = get(property);
        return v == null ? null : EntitySchema.date(v);
    }

    /** The referenced object; null when unset or missing. */
    public DynamicObject getDynamicObject(String property) {
        return (DynamicObject) get(property);
    }

    /** The rows of an entry or multi-reference. */
    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        return (DynamicObjectCollection) get(property);
    }

    /** The value as an int (a reference gives its pk). */
    public int getInt(String property) {
        Object v = get(property);
        return v == null ? 0 : EntitySchema.number(v).intValue();
    }

    /** The value as a long (a reference gives its pk). */
    public long getLong(String property) {
        Object v = get(property);
        return v == null ? 0L : EntitySchema.number(v).longValue();
    }

    /** The pk ("id"): 0 (or "" for a text pk) until saved. */
    public Object getPkValue() {
        return schema == null ? values.get("id") : get("id");
    }
}

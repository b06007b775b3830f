/*
 * Stand-in for the host platform's query service: flat rows over the in-memory store
 * (kd.bos.host.DataStore). A row's keys are the selected paths as written (trimmed), e.g.
 * "fgptasuser.id" or "entryentity.kmid"; selecting fields of an entry (or of nested entries) gives
 * one row per row of the innermost entry, or one row of defaults for a record without such rows.
 * A selected reference with no further path gives its pk.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.host.EntitySchema;
import kd.bos.orm.query.QFilter;

/**
 * Read-only queries returning flat rows.
 */
public class QueryServiceHelper {

    /** True when some record meets the filters. */
    public static boolean exists(String entityNumber, QFilter[] filters) {
        return !DataStore.select(entityNumber, filters, null, 1).isEmpty();
    }

    /** The rows of the records meeting the filters. */
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        return query(entityNumber, selectFields, filters, null, -1);
    }

    /** The rows of the records meeting the filters, in the given order. */
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityNumber, selectFields, filters, orderBy, -1);
    }

    /** The first top rows of the records meeting the filters, in the given order. */
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy, int top) {
        EntitySchema schema = EntitySchema.of(entityNumber);
        String[] paths = Arrays.stream(selectFields.split(",")).map(String::trim).toArray(String[]::new);
        List<String> chain = entryChain(schema, paths);
        DynamicObjectCollection rows = new DynamicObjectCollection(null);
        for (DynamicObject record : DataStore.select(entityNumber, filters, orderBy, -1)) {
            // each context holds the record and one row of each entry along the chain (null: none)
            List<DynamicObject[]> contexts = new ArrayList<>();
            contexts.add(new DynamicObject[]{record});
            for (int i = 0; i < chain.size(); i++) {
                List<DynamicObject[]> next = new ArrayList<>();
                for (DynamicObject[] context : contexts) {
                    List<DynamicObject> children = context[i] == null ? new ArrayList<>() : context[i].getDynamicObjectCollection(chain.get(i));
                    for (DynamicObject child : children.isEmpty() ? Arrays.asList((DynamicObject) null) : children) {
                        DynamicObject[] extended = Arrays.copyOf(context, i + 2);
                        extended[i + 1] = child;
                        next.add(extended);
                    }
                }
                contexts = next;
            }
            for (DynamicObject[] context : contexts) {
                if (top >= 0 && rows.size() >= top) {
                    return rows;
                }
                DynamicObject row = rows.addNew();
                for (String path : paths) {
                    row.set(path, value(schema, context, chain, path));
                }
            }
        }
        return rows;
    }

    /** The rows of the records meeting the filters, as a DataSet. */
    public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        Iterator<DynamicObject> rows = query(entityNumber, selectFields, filters, orderBy, -1).iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public Row next() {
                DynamicObject row = rows.next();
                return new Row() {
                    @Override
                    public Boolean getBoolean(String field) {
                        return row.get(field) == null ? null : row.getBoolean(field);
                    }

                    @Override
                    public Integer getInteger(String field) {
                        return row.get(field) == null ? null : row.getInt(field);
                    }

                    @Override
                    public String getString(String field) {
                        return row.getString(field);
                    }
                };
            }

            @Override
            public void close() {
                // rows are held in memory
            }
        };
    }

    /** The first row, or null; filters may be null. */
    public static DynamicObject queryOne(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityNumber, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The pks of the first top records meeting the filters, in the given order. */
    public static List<Object> queryPrimaryKeys(String entityNumber, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject record : DataStore.select(entityNumber, filters, orderBy, top)) {
            pks.add(record.getPkValue());
        }
        return pks;
    }

    /** The entry keys leading the selected path that passes through the most entries. */
    private static List<String> entryChain(EntitySchema schema, String[] paths) {
        List<String> chain = new ArrayList<>();
        for (String path : paths) {
            List<String> entries = new ArrayList<>();
            EntitySchema rows = schema;
            for (String seg : path.split("\\.")) {
                EntitySchema.Field f = rows.field(seg);
                if (!"entry".equals(f.kind)) {
                    break;
                }
                entries.add(f.key);
                rows = f.rows;
            }
            chain = entries.size() > chain.size() ? entries : chain;
        }
        return chain;
    }

    /** A path's value in one context: read from the deepest chain row the path passes through. */
    private static Object value(EntitySchema schema, DynamicObject[] context, List<String> chain, String path) {
        String[] segs = path.split("\\.");
        int depth = 0;
        while (depth < chain.size() && depth < segs.length - 1 && chain.get(depth).equalsIgnoreCase(segs[depth])) {
            depth++;
        }
        DynamicObject from = context[depth];
        String rest = String.join(".", Arrays.copyOfRange(segs, depth, segs.length));
        Object found = from == null ? null : EntitySchema.first(from, rest, true);
        if (found != null) {
            return found;
        }
        EntitySchema.Field leaf = schema.resolve(path);
        return EntitySchema.defaultValue("ref".equals(leaf.kind) ? schema.resolve(path + "_id") : leaf);
    }
}

/*
 * Stand-in for the host platform's database: every record of every entity, held in memory. open
 * loads a data directory, one <entity>.json per entity (a JSON list of records, entries nested,
 * references by pk, multi-references as a list of pks, dates as "yyyy-MM-dd HH:mm:ss"); flush
 * writes them back; first use opens the default directory (see dataDir). Every *.json directly in
 * the directory is an entity's records. Readers always get copies, so changes reach the store only
 * through save. The ORM stand-ins (BusinessDataServiceHelper, QueryServiceHelper, the operation
 * helpers) work on it.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;

/**
 * The in-memory records by entity and pk, with their data directory.
 */
public final class DataStore {

    private static final ObjectMapper JSON = new ObjectMapper()
            .setDateFormat(new SimpleDateFormat(EntitySchema.DATE_FORMAT))
            .setTimeZone(TimeZone.getDefault())
            .enable(SerializationFeature.INDENT_OUTPUT);

    private static final Map<String, Map<Object, DynamicObject>> RECORDS = new LinkedHashMap<>();

    private static Path dir;

    /** Last id handed out; starts at the current time in ms or above the largest loaded id. */
    private static long lastId;

    private DataStore() {
    }

    /**
     * Forgets all records, makes dir the data directory and loads every &lt;dir&gt;/&lt;entity&gt;.json;
     * schemas of other applications' entities are read from &lt;dir&gt;/metadata/. A missing
     * directory gives an empty store.
     */
    public static synchronized void open(Path dir) {
        RECORDS.clear();
        EntitySchema.clearCache();
        DataStore.dir = dir;
        lastId = System.currentTimeMillis();
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                EntitySchema schema = EntitySchema.of(name.substring(0, name.length() - ".json".length()));
                Map<Object, DynamicObject> records = table(schema.name);
                for (Map<String, Object> map : JSON.readValue(file.toFile(), new TypeReference<List<Map<String, Object>>>() { })) {
                    DynamicObject record = fromMap(schema, map);
                    records.put(record.getPkValue(), record);
                    lastId = Math.max(lastId, maxId(record));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The data directory; before any open, opens the directory named by the system property
     * fgptas.data.dir (default "data").
     */
    public static synchronized Path dataDir() {
        if (dir == null) {
            open(Paths.get(System.getProperty("fgptas.data.dir", "data")));
        }
        return dir;
    }

    /** Writes every entity that holds (or held) records back to &lt;dir&gt;/&lt;entity&gt;.json. */
    public static synchronized void flush() {
        try {
            Files.createDirectories(dataDir());
            for (Map.Entry<String, Map<Object, DynamicObject>> e : RECORDS.entrySet()) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (DynamicObject record : e.getValue().values()) {
                    list.add(toMap(record));
                }
                JSON.writeValue(dir.resolve(e.getKey() + ".json").toFile(), list);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A copy of the record with the pk, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        dataDir();
        Object key = EntitySchema.convert(EntitySchema.of(entity).field("id"), pk);
        DynamicObject record = RECORDS.getOrDefault(entity, Collections.emptyMap()).get(key);
        return record == null ? null : copy(record);
    }

    /**
     * Copies of the records meeting every filter (null filters are skipped), sorted by orderBy
     * ("a", "a desc", "a asc,b desc", paths allowed), at most top of them (all when top &lt; 0).
     */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top) {
        dataDir();
        EntitySchema.of(entity);
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : RECORDS.getOrDefault(entity, Collections.emptyMap()).values()) {
            DynamicObject copy = copy(record);
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(copy))) {
                found.add(copy);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> c = Comparator.comparing(d -> EntitySchema.first(d, words[0], true), EntitySchema::compare);
                c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            found.sort(order);
        }
        return top >= 0 && found.size() > top ? new ArrayList<>(found.subList(0, top)) : found;
    }

    /**
     * Stores a copy of the record: gives it and its entry rows an id where they have none, numbers
     * entry rows (seq), stamps modifytime, and createtime when empty, where the schema has them.
     */
    public static synchronized void save(DynamicObject record) {
        dataDir();
        EntitySchema schema = record.schema();
        Date now = new Date();
        if (schema.has("modifytime")) {
            record.set("modifytime", now);
        }
        if (schema.has("createtime") && record.get("createtime") == null) {
            record.set("createtime", now);
        }
        assignIds(record);
        table(schema.name).put(record.getPkValue(), copy(record));
    }

    /** Removes the records meeting the filters; returns how many. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = select(entity, filters, null, -1);
        for (DynamicObject record : found) {
            RECORDS.get(entity).remove(record.getPkValue());
        }
        return found.size();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return RECORDS.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static void assignIds(DynamicObject d) {
        Object pk = d.getPkValue();
        if (pk == null || "".equals(pk) || Long.valueOf(0).equals(pk)) {
            d.set("id", ++lastId);
        }
        for (EntitySchema.Field f : d.schema().fields()) {
            if ("entry".equals(f.kind)) {
                int seq = 0;
                for (DynamicObject row : d.getDynamicObjectCollection(f.key)) {
                    row.set("seq", ++seq);
                    assignIds(row);
                }
            }
        }
    }

    private static long maxId(DynamicObject d) {
        long max = d.getPkValue() instanceof Long ? (Long) d.getPkValue() : 0L;
        for (EntitySchema.Field f : d.schema().fields()) {
            if ("entry".equals(f.kind)) {
                for (DynamicObject row : d.getDynamicObjectCollection(f.key)) {
                    max = Math.max(max, maxId(row));
                }
            }
        }
        return max;
    }

    private static DynamicObject copy(DynamicObject d) {
        return fromMap(d.schema(), toMap(d));
    }

    private static Map<String, Object> toMap(DynamicObject d) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (EntitySchema.Field f : d.schema().fields()) {
            Object v = d.values().get(f.key);
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add("mref".equals(f.kind) ? row.get("fbasedataid_id") : toMap(row));
                }
                v = rows.isEmpty() ? null : rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof OrmLocaleValue) {
                v = ((OrmLocaleValue) v).getLocaleValue();
            }
            if (v != null) {
                map.put(f.key, v);
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromMap(EntitySchema schema, Map<String, Object> map) {
        DynamicObject d = new DynamicObject(schema);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            EntitySchema.Field f = schema.field(e.getKey());
            if (f.rows == null) {
                d.set(f.key, e.getValue());
                continue;
            }
            DynamicObjectCollection rows = d.getDynamicObjectCollection(f.key);
            for (Object row : (List<Object>) e.getValue()) {
                if ("mref".equals(f.kind)) {
                    rows.addNew().set("fbasedataid", row);
                } else {
                    rows.add(fromMap(f.rows, (Map<String, Object>) row));
                }
            }
        }
        return d;
    }
}

/*
 * Stand-in for the host platform's entity metadata: the schema of one entity (or of one entry or
 * multi-reference row), read from metadata/<entity>.json on the classpath or under the data
 * directory's metadata/ folder, plus the value conversions, defaults, comparison and dotted-path
 * reading that the stand-in ORM shares. A schema file maps each field key to a type: text, long,
 * int, bool, date, decimal, ltext, "ref <entity>", "mref <entity>", or a nested JSON object (an
 * entry). A type may carry a display name after a bar, e.g. "text|Bill number".
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * The fields of one entity, entry or multi-reference row, by key (case-insensitive).
 */
public final class EntitySchema {

    /** Date text written to data files and read back (a bare date and epoch millis are read too). */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final List<String> KINDS = Arrays.asList("text", "long", "int", "bool", "date", "decimal", "ltext", "ref", "mref");

    private static final Map<String, EntitySchema> CACHE = new ConcurrentHashMap<>();

    /**
     * One field. kind is a schema type name, "entry" for an entry, or "refid" for the implicit
     * {@code <ref>_id} key of a reference; target is the referenced entity; rows is the row schema
     * of an entry or multi-reference.
     */
    public static final class Field {
        public final String key;
        public final String kind;
        public final String target;
        public final EntitySchema rows;
        public final String displayName;

        Field(String key, String kind, String target, EntitySchema rows, String displayName) {
            this.key = key;
            this.kind = kind;
            this.target = target;
            this.rows = rows;
            this.displayName = displayName;
        }
    }

    /** Entity key; for an entry or multi-reference row, "entity.field". */
    public final String name;

    private final Map<String, Field> fields = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    private EntitySchema(String name, Map<String, Object> spec, boolean entry) {
        this.name = name;
        add(new Field("id", "long", null, null, null));
        for (Map.Entry<String, Object> e : spec.entrySet()) {
            String key = e.getKey();
            if (e.getValue() instanceof Map) {
                add(new Field(key, "entry", null, new EntitySchema(name + "." + key, (Map<String, Object>) e.getValue(), true), null));
                continue;
            }
            String type = String.valueOf(e.getValue());
            int bar = type.indexOf('|');
            String display = bar < 0 ? null : type.substring(bar + 1).trim();
            String[] words = (bar < 0 ? type : type.substring(0, bar)).trim().split("\\s+");
            String kind = words[0];
            String target = words.length > 1 ? words[1] : null;
            if (!KINDS.contains(kind) || (kind.endsWith("ref") != (target != null))) {
                throw new IllegalArgumentException(name + "." + key + ": bad field type '" + type + "'");
            }
            EntitySchema rows = "mref".equals(kind)
                    ? new EntitySchema(name + "." + key, Collections.singletonMap("fbasedataid", "ref " + target), false) : null;
            add(new Field(key, kind, target, rows, display));
            if ("ref".equals(kind)) {
                add(new Field(key + "_id", "refid", target, null, display));
            }
        }
        if (entry && !fields.containsKey("seq")) {
            add(new Field("seq", "int", null, null, null));
        }
    }

    private void add(Field f) {
        fields.put(f.key.toLowerCase(Locale.ROOT), f);
    }

    /**
     * The schema of an entity: metadata/&lt;entity&gt;.json on the classpath, else under the data
     * directory. Throws for an entity that has neither.
     */
    @SuppressWarnings("unchecked")
    public static EntitySchema of(String entity) {
        EntitySchema schema = CACHE.get(entity);
        if (schema != null) {
            return schema;
        }
        String resource = "metadata/" + entity + ".json";
        try (InputStream in = EntitySchema.class.getClassLoader().getResourceAsStream(resource)) {
            Map<String, Object> spec;
            if (in != null) {
                spec = new ObjectMapper().readValue(in, LinkedHashMap.class);
            } else {
                Path file = DataStore.dataDir().resolve(resource);
                if (!Files.isRegularFile(file)) {
                    throw new IllegalArgumentException("unknown entity: " + entity);
                }
                spec = new ObjectMapper().readValue(file.toFile(), LinkedHashMap.class);
            }
            schema = new EntitySchema(entity, spec, false);
        } catch (IOException e) {
            throw new UncheckedIOException(resource, e);
        }
        CACHE.putIfAbsent(entity, schema);
        return schema;
    }

    /** Forgets the loaded schemas (the data directory changed). */
    static void clearCache() {
        CACHE.clear();
    }

    /** True when the schema has the key. */
    public boolean has(String key) {
        return fields.containsKey(key.toLowerCase(Locale.ROOT));
    }

    /** The field of a key; throws when the schema lacks it. */
    public Field field(String key) {
        Field f = fields.get(key.trim().toLowerCase(Locale.ROOT));
        if (f == null) {
            throw new IllegalArgumentException(name + " has no field '" + key + "'");
        }
        return f;
    }

    /** Every field, in schema order (the implicit {@code _id} keys included). */
    public Collection<Field> fields() {
        return fields.values();
    }

    /** The last field of a dotted path through references, multi-references and entries. */
    public Field resolve(String path) {
        EntitySchema schema = this;
        Field f = null;
        for (String seg : path.trim().split("\\.")) {
            if (schema == null) {
                throw new IllegalArgumentException(name + " has no field '" + path + "'");
            }
            f = schema.field(seg);
            schema = f.rows != null ? f.rows : "ref".equals(f.kind) ? of(f.target) : null;
        }
        return f;
    }

    /**
     * The values at a dotted path, one per row where the path passes through an entry or
     * multi-reference (none for a collection without rows); null where an unset reference or date
     * is met. With refPk a path ending at a reference gives its pk (even when the referenced record
     * is missing) instead of the object.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> values(DynamicObject obj, String path, boolean refPk) {
        String[] segs = path.trim().split("\\.");
        List<Object> current = Collections.singletonList(obj);
        for (int i = 0; i < segs.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (o == null) {
                    next.add(null);
                    continue;
                }
                for (DynamicObject d : o instanceof DynamicObjectCollection ? (List<DynamicObject>) o : Collections.singletonList((DynamicObject) o)) {
                    Field f = d.schema().field(segs[i]);
                    if (refPk && i == segs.length - 1 && "ref".equals(f.kind)) {
                        Object v = d.values().get(f.key);
                        next.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                    } else {
                        next.add(d.get(f.key));
                    }
                }
            }
            current = next;
        }
        return current;
    }

    /** The first non-null value at a dotted path, or null (see values). */
    public static Object first(DynamicObject obj, String path, boolean refPk) {
        return values(obj, path, refPk).stream().filter(v -> v != null).findFirst().orElse(null);
    }

    /** The value an unset field reads as: "" for text, 0, false, ZERO, an empty ltext; else null. */
    public static Object defaultValue(Field f) {
        switch (f.kind) {
            case "text": return "";
            case "long": return 0L;
            case "int": return 0;
            case "bool": return Boolean.FALSE;
            case "decimal": return BigDecimal.ZERO;
            case "ltext": return new OrmLocaleValue("");
            case "refid": return defaultValue(of(f.target).field("id"));
            default: return null;
        }
    }

    /**
     * A value converted to the field's type; for a reference or its {@code _id} key, to the target's
     * pk type, with an empty pk (0 or "") giving null.
     */
    public static Object convert(Field f, Object v) {
        if (v == null) {
            return null;
        }
        switch (f.kind) {
            case "text": return text(v);
            case "long": return number(v).longValue();
            case "int": return number(v).intValue();
            case "decimal": return number(v);
            case "bool": return bool(v);
            case "date": return date(v);
            case "ltext": return v instanceof OrmLocaleValue ? v : new OrmLocaleValue(text(v));
            case "ref":
            case "refid":
                Field pk = of(f.target).field("id");
                Object value = convert(pk, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                return defaultValue(pk).equals(value) ? null : value;
            default: return v;
        }
    }

    /** Text of a value: the locale value of an ltext, the pk of an object, plain decimals. */
    public static String text(Object v) {
        if (v instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) v).getLocaleValue();
        } else if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        } else if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        } else if (v instanceof Date) {
            return new SimpleDateFormat(DATE_FORMAT).format((Date) v);
        }
        return String.valueOf(v);
    }

    /** A value as a decimal number: numbers, numeric text ("" is 0), booleans as 1/0, objects by pk. */
    public static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof Number) {
            return new BigDecimal(v.toString());
        } else if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (v instanceof DynamicObject) {
            return number(((DynamicObject) v).getPkValue());
        }
        String s = text(v).trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    /** A value as a boolean: true, "true" or "1" (any non-zero number). */
    public static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = text(v).trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    /** A value as a date: a date, epoch millis, or text "yyyy-MM-dd HH:mm:ss" / "yyyy-MM-dd". */
    public static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        } else if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = text(v).trim().replace('T', ' ');
        try {
            return new SimpleDateFormat(s.length() > 10 ? DATE_FORMAT : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + v, e);
        }
    }

    /**
     * Compares two values: numerically when one is a number and the other reads as one, as dates
     * when one is a date, as booleans when one is a boolean, else as text. Null sorts first.
     */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return date(a).compareTo(date(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return number(a).compareTo(number(b));
            } catch (NumberFormatException e) {
                // one side is not numeric text: compared as text below
            }
        }
        return text(a).compareTo(text(b));
    }
}

/*
 * Stand-in for the host platform's query filter: one condition on a field path, combined with
 * others by and/or, evaluated in memory against a record. A path may run through references,
 * multi-references and entries; it holds when any of the values found there matches (is null: when
 * there is none, or one is null). Compare
 * types: =, !=, <>, >, >=, <, <=, in, not in, like (% and _), is null.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EntitySchema;

/**
 * A filter condition on one field path.
 */
public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    /** Nested conditions in order: {Boolean and, QFilter}. */
    private final List<Object[]> nested = new ArrayList<>();

    /** A condition: the values at the property path compared by cp with value. */
    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    /** A condition that holds where the path has no value. */
    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    /** Adds a condition that must also hold; returns this filter. */
    public QFilter and(QFilter other) {
        nested.add(new Object[]{Boolean.TRUE, other});
        return this;
    }

    /** Adds a condition that may hold instead; returns this filter. */
    public QFilter or(QFilter other) {
        nested.add(new Object[]{Boolean.FALSE, other});
        return this;
    }

    /** This filter as a one-element array. */
    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * True when the record meets this condition and then, left to right, its and/or conditions
     * (stand-in only). An unknown field throws.
     */
    public boolean test(DynamicObject record) {
        List<Object> found = EntitySchema.values(record, property, true);
        boolean result = "is null".equals(cp) ? found.isEmpty() || found.contains(null)
                : found.stream().anyMatch(v -> v != null && matches(v));
        for (Object[] n : nested) {
            result = (Boolean) n[0] ? result && ((QFilter) n[1]).test(record) : result || ((QFilter) n[1]).test(record);
        }
        return result;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=": return value != null && EntitySchema.compare(v, value) == 0;
            case "!=":
            case "<>": return value != null && EntitySchema.compare(v, value) != 0;
            case ">": return value != null && EntitySchema.compare(v, value) > 0;
            case ">=": return value != null && EntitySchema.compare(v, value) >= 0;
            case "<": return value != null && EntitySchema.compare(v, value) < 0;
            case "<=": return value != null && EntitySchema.compare(v, value) <= 0;
            case "in": return items().stream().anyMatch(x -> x != null && EntitySchema.compare(v, x) == 0);
            case "not in": return items().stream().noneMatch(x -> x != null && EntitySchema.compare(v, x) == 0);
            case "like": return like().matcher(EntitySchema.text(v)).matches();
            default: throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private Collection<?> items() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    private Pattern like() {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}

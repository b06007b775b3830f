/*
 * Stand-in for the host platform's saved filter condition, read from JSON with Jackson. Its JSON
 * form is an object with a list of rows, all of which must hold:
 *
 *   {"rows": [{"fieldName": "billstatus", "compareType": "=", "value": "C"},
 *             {"fieldName": "org.number", "compareType": "in", "value": ["100", "200"]}]}
 *
 * fieldName is a field key or dotted path of the filtered entity, compareType a QFilter compare
 * type, value the value compared with.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of filter rows.
 */
public class FilterCondition {

    /** The rows, all of which must hold. */
    public List<Row> rows = new ArrayList<>();

    /**
     * One condition: field path, compare type and value.
     */
    public static class Row {
        public String fieldName;
        public String compareType;
        public Object value;
    }
}

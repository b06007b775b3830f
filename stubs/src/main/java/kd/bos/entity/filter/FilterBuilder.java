/*
 * Stand-in for the host platform's filter builder: turns a FilterCondition into one QFilter that
 * ANDs its rows.
 */
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Builds a QFilter from a filter condition of an entity.
 */
public class FilterBuilder {

    private final FilterCondition condition;

    private QFilter filter;

    /** A builder for the condition on the entity; the flag is not used. */
    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean b) {
        this.condition = condition;
    }

    /** Builds the filter; the flag is not used. */
    public void buildFilter(boolean b) {
        filter = null;
        for (FilterCondition.Row row : condition.rows) {
            QFilter q = new QFilter(row.fieldName, row.compareType, row.value);
            filter = filter == null ? q : filter.and(q);
        }
    }

    /** The built filter; null when the condition has no rows. */
    public QFilter getQFilter() {
        return filter;
    }
}

/*
 * Stand-in for the host platform's collection of data-entity rows: an entry's rows, a
 * multi-reference's rows, or the flat rows of a query.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.host.EntitySchema;

/**
 * A list of rows of one row type.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final EntitySchema rowType;

    /** An empty collection of rows of the given schema (null for query rows). */
    public DynamicObjectCollection(EntitySchema rowType) {
        this.rowType = rowType;
    }

    /** Appends a new empty row and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}

/*
 * Stand-in for the host platform's delete service: removes records from the in-memory store
 * (kd.bos.host.DataStore).
 */
package kd.bos.servicehelper.operation;

import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Deletes records.
 */
public class DeleteServiceHelper {

    /** Deletes the records meeting the filters; returns how many. */
    public static int delete(String entityNumber, QFilter[] filters) {
        return DataStore.delete(entityNumber, filters);
    }
}

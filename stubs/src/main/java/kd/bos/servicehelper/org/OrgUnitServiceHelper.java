/*
 * Stand-in for the host platform's organisation service: organisations are records of the
 * platform entity bos_org (number, name, parent).
 */
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the organisation tree.
 */
public class OrgUnitServiceHelper {

    /**
     * Returns the id of the first organisation without a parent, or 0 when there is none.
     */
    public static long getRootOrgId() {
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent.id", new QFilter[0], "id")) {
            if (org.getLong("parent.id") == 0) {
                return org.getLong("id");
            }
        }
        return 0;
    }
}

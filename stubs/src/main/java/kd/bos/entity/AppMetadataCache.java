/*
 * Stand-in for the host platform's app metadata: apps are records of the platform entity bos_app
 * (id as text, number, name).
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Looks up apps.
 */
public class AppMetadataCache {

    /**
     * Returns the app numbered appNumber, or null when there is none.
     */
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_app", "id",
                new QFilter[]{new QFilter("number", "=", appNumber)});
        return row == null ? null : new AppInfo(row.getString("id"));
    }

    /**
     * An app.
     */
    public static class AppInfo {

        private final String id;

        AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}

/*
 * Stand-in for the host platform's parameter service: app parameters are records of the
 * platform entity bos_app_param (app id, org id, key, value).
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads app parameters.
 */
public class SystemParamServiceHelper {

    /**
     * Returns the value of parameter key of param's app and organisation: a Boolean for the text
     * "true" or "false" (any case), else the text; null when the parameter is not set.
     */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_app_param", "paramvalue", new QFilter[]{
                new QFilter("appid", "=", param.getAppId()),
                new QFilter("orgid", "=", param.getOrgId()),
                new QFilter("paramkey", "=", key)});
        if (row == null) {
            return null;
        }
        String value = row.getString("paramvalue");
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? Boolean.valueOf(value) : value;
    }
}

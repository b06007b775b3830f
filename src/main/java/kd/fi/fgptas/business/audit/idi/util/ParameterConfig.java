/*
 * Reads the module's runtime parameters, kept as key and value records in idi_param_config.
 */
package kd.fi.fgptas.business.audit.idi.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数配置
 */
public class ParameterConfig {

    /**
     * Returns param_val of the record whose param_key is key, or null when there is none.
     */
    public static String getParameterValue(String key) {
        DynamicObject config = QueryServiceHelper.queryOne("idi_param_config", "param_val",
                new QFilter[]{new QFilter("param_key", "=", key)});
        return config == null ? null : config.getString("param_val");
    }
}

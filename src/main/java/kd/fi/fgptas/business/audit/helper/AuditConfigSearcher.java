/*
 * Finds the audit config that applies to a bill among a list of candidate configs. A config
 * applies when the bill is a record of the config's bill type (its entityobject reference, whose
 * key is the entity number).
 */
package kd.fi.fgptas.business.audit.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 稽核配置查找
 */
public class AuditConfigSearcher {

    /**
     * Returns the first config of configIds, in their order, that applies to dataEntity; null when
     * none does, or when dataEntity is null. Null configIds (the call without ids) stands for every
     * config, in id order.
     */
    public DynamicObject search(DynamicObject dataEntity, List<Long> configIds) {
        if (dataEntity == null) {
            return null;
        }
        if (configIds == null) {
            configIds = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("fgptas_auditconfig", "id", null, "id")) {
                configIds.add(row.getLong("id"));
            }
        }
        for (Long configId : configIds) {
            DynamicObject config = BillAuditHelper.loadAuditConfig(configId);
            if (config == null) {
                continue;
            }
            String entityNumber = config.getString("entityobject_id");
            if (StringUtils.isNotBlank(entityNumber) && QueryServiceHelper.exists(entityNumber,
                    new QFilter[]{new QFilter("id", "=", dataEntity.getPkValue())})) {
                return config;
            }
        }
        return null;
    }
}

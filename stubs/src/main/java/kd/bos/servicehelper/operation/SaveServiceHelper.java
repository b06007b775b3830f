/*
 * Stand-in for the host platform's save service: stores copies of records in the in-memory store
 * (kd.bos.host.DataStore), giving new records and entry rows their ids in place and stamping
 * modifytime (and an empty createtime) where the schema has them.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;

/**
 * Saves records.
 */
public class SaveServiceHelper {

    /** Saves the records; returns them, now with their ids. */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject record : dataEntities) {
            DataStore.save(record);
        }
        return dataEntities;
    }

    /** Saves the records (as save). */
    public static DynamicObject[] update(DynamicObject[] dataEntities) {
        return save(dataEntities);
    }

    /**
     * The save operation: a record of an entity with a bill status field gets status "A" (saved)
     * when it has none; then the records are saved. Succeeds with their pks.
     */
    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject record : dataEntities) {
            if (record.schema().has("status") && record.getString("status").isEmpty()) {
                record.set("status", "A");
            }
            DataStore.save(record);
            pks.add(record.getPkValue());
        }
        return new OperationResult(true, "", pks);
    }
}

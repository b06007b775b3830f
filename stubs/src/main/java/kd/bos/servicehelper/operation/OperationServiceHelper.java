/*
 * Stand-in for the host platform's operation service: runs the bill-status operations on records
 * of an entity with a status field, in the in-memory store (kd.bos.host.DataStore): submit A to B,
 * unsubmit B to A, audit B to C, unaudit C to B, and delete, allowed only at A (removes the record).
 * A record at another status, a missing record or an unknown operation is refused with a message.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.host.EntitySchema;
import kd.bos.orm.query.QFilter;

/**
 * Runs bill operations by key.
 */
public class OperationServiceHelper {

    /** Operation key to {status required, status after}; null after means the record is deleted. */
    private static final Map<String, String[]> STEPS = new HashMap<>();

    static {
        STEPS.put("submit", new String[]{"A", "B"});
        STEPS.put("unsubmit", new String[]{"B", "A"});
        STEPS.put("audit", new String[]{"B", "C"});
        STEPS.put("unaudit", new String[]{"C", "B"});
        STEPS.put("delete", new String[]{"A", null});
    }

    /** Runs the operation on the records with the pks; succeeds when every record did. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds) {
        String[] step = STEPS.get(operationKey);
        boolean hasStatus = EntitySchema.of(entityNumber).has("status");
        List<Object> done = new ArrayList<>();
        StringJoiner refused = new StringJoiner("; ");
        for (Object pk : pkIds) {
            DynamicObject record = DataStore.find(entityNumber, pk);
            if (step == null || !hasStatus) {
                refused.add(entityNumber + " has no operation " + operationKey);
            } else if (record == null) {
                refused.add(operationKey + ": " + entityNumber + " " + pk + " does not exist");
            } else if (!step[0].equals(record.getString("status"))) {
                refused.add(operationKey + ": " + entityNumber + " " + pk + " is at status '" + record.getString("status")
                        + "', needs '" + step[0] + "'");
            } else {
                if (step[1] == null) {
                    DataStore.delete(entityNumber, new QFilter("id", "=", record.getPkValue()).toArray());
                } else {
                    record.set("status", step[1]);
                    DataStore.save(record);
                }
                done.add(record.getPkValue());
            }
        }
        return new OperationResult(refused.length() == 0, refused.toString(), done);
    }

    /** Runs the operation on the given records (by their pks). */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = dataEntities[i].getPkValue();
        }
        return executeOperate(operationKey, entityNumber, pks);
    }
}

/*
 * Shared support of the bill audit. The static part saves records in their own transaction, tidies
 * the text a large model returns and loads the bill-audit record of a bill and audit config. An
 * instance is the context of one audit run, holding its parameter and audit config for the
 * strategies (AbsBillAudit.setContext).
 */
package kd.fi.fgptas.business.audit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;

/**
 * 稽核帮助类
 */
public class FGPTASAuditHelper {

    private static final Log log = LogFactory.getLog(FGPTASAuditHelper.class);

    /**
     * Entity of the bill-audit record: one per bill and audit config.
     */
    private static final String BILL_AUDIT_ENTITY = "fgptas_billaudit";

    private final BillAuditHelperParam parameter;

    private final AuditConfig auditConfig;

    public FGPTASAuditHelper(BillAuditHelperParam parameter, DynamicObject configDyo) {
        this.parameter = parameter;
        this.auditConfig = new AuditConfig(configDyo);
    }

    public BillAuditHelperParam getParameter() {
        return parameter;
    }

    public AuditConfig getAuditConfig() {
        return auditConfig;
    }

    /**
     * Saves the records in a new transaction, so they are committed whatever becomes of the
     * caller's, and returns the same records, now carrying their ids. A failed save is rolled back
     * and rethrown.
     */
    public static DynamicObject[] saveRequiresNew(DynamicObject... objs) {
        try (TXHandle txHandle = TX.requiresNew("kd.fi.fgptas.business.audit.FGPTASAuditHelper.saveRequiresNew")) {
            try {
                SaveServiceHelper.save(objs);
            } catch (Exception exception) {
                log.error(exception.getMessage(), exception);
                txHandle.markRollback();
                throw exception;
            }
        }
        return objs;
    }

    /**
     * Removes the markdown code fences (``` and ```json) a large model wraps its answer in, and
     * trims it. For example "```json\n{\"pass\":true}\n```" gives "{\"pass\":true}".
     */
    public static String renderLLMValue(String llmValue) {
        if (llmValue == null) {
            return null;
        }
        return llmValue.replaceAll("(?i)```(json)?", "").trim();
    }

    /**
     * Loads the bill-audit record of the bill with primary key pk under the given audit config, or
     * null when there is none.
     */
    public static DynamicObject loadBillAudit(Object pk, Object configId) {
        return BusinessDataServiceHelper.loadSingle(BILL_AUDIT_ENTITY, new QFilter[]{
                new QFilter("billid", "=", pk),
                new QFilter("auditconfig.id", "=", configId)});
    }

    /**
     * The audit config of a run.
     */
    public static class AuditConfig {

        private final DynamicObject configDyo;

        AuditConfig(DynamicObject configDyo) {
            this.configDyo = configDyo;
        }

        /**
         * The fgptas_auditconfig record.
         */
        public DynamicObject getConfigDyo() {
            return configDyo;
        }
    }
}

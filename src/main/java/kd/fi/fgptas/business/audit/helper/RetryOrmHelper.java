/*
 * Keeps two retry stores for bill audits. One is the pre-processing retry record in
 * fgptas_audit_retry_new, keyed by bill id with method "preaudit". saveRetryInfo and
 * markNeedRefetchImage write it under a per-bill distributed lock, dealPreAuditRetry deletes it or
 * counts another attempt against a ceiling read from scheduler task config, and getRetryList feeds
 * these records to a retry job. The other is a repair queue in fgptas_billaudit_re, keyed by
 * bill-audit pk with a priority counter. save(DynamicObject) queues or removes a bill, and query
 * hands out the lowest-priority pks and bumps each one.
 */
package kd.fi.fgptas.business.audit.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.OcrStatus;
import kd.fi.fgptas.business.audit.PreProcessRetryScope;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.fi.fgptas.business.audit.tamper.TamperDetectionStatus;
import kd.fi.fgptas.business.enums.ModalPreStatus;

import org.apache.commons.lang3.math.NumberUtils;

public class RetryOrmHelper {
    /**
     * Repair-queue entity: one row per bill-audit pk, looked up by billaudit_pk in save, delete,
     * query and insert.
     */
    private static final String ENTITY = "fgptas_billaudit_re";

    private static final String BILL_AUDIT_PK = "billaudit_pk";
    private static final String BILL_AUDIT_STATUS = "billaudit_status";

    private static final String PRIORITY = "priority";

    private static final String TRACE_ID = "traceid";

    private static final String BILL_NO = "billno";

    private static final Log log = LogFactory.getLog(RetryOrmHelper.class);

    /**
     * The bill id is appended, so writers for the same bill wait on each other while different
     * bills never block one another.
     */
    private static final String RETRY_WRITE_LOCK_PATH = "fgptas_retry_write/";

    /**
     * Used when the scheduler parameter is missing, unparsable or its query fails, and as the
     * default ceiling in getRetryList.
     */
    private static final int DEFAULT_MAX_RETRY_TIMES = 12;

    public static final String SELECT_PROPERTIES_BILL_AUDIT = "billno,runtimestatus,ocr_status,ocr_error,riskentry";

    /**
     * Returns true only when an existing record has reached the maximum retry count. Creating a
     * new record or deleting a finished one always returns false.
     */
    public static boolean dealPreAuditRetry(DynamicObject modalPreResult, BillAuditHelperParam parameter) {
        String status = modalPreResult.getString("status");
        Long billId = (Long) parameter.getEntityId();
        log.info(String.format("%s的预处理状态为：%s", billId, status));

        //检查是否有篡改检测中的数据
        boolean hasTamperDetecting = false;
        // One entry still being tamper-checked keeps the bill in retry, even when the
        // pre-processing status is success.
        DynamicObjectCollection entryEntity = modalPreResult.getDynamicObjectCollection("entryentity");
        if (entryEntity != null) {
            hasTamperDetecting = entryEntity.stream()
                    .anyMatch(entry -> TamperDetectionStatus.isDetecting(entry.getString("tamperdetectionstatus")));
        }
        boolean needRefetchImage = false;
        // 检查是否建议重新拉取影像
        DynamicObject retryInfo = BusinessDataServiceHelper.loadSingle("fgptas_audit_retry_new",
            "id,needrefetchimage,retrytimes,retrytime",
            new QFilter[]{
                new QFilter("billid", QCP.equals, billId),
                new QFilter("method", QCP.equals, "preaudit")});
        if (retryInfo != null) {
            // The flag is set to "1" by markNeedRefetchImage and reset to "0" by saveRetryInfo.
            needRefetchImage = "1".equals(retryInfo.getString("needrefetchimage"));
        }

        log.info("预处理是否成功：{}，篡改检测中：{}，需要重新拉取影像：{}", 
                ModalPreStatus.SUCCESS.getStatus().equals(status), hasTamperDetecting, needRefetchImage);
        // All three conditions must hold before the retry record is dropped; any one of them
        // failing counts as an attempt.
        if (ModalPreStatus.SUCCESS.getStatus().equals(status) && !hasTamperDetecting && !needRefetchImage) {
            //预处理成功，且没有篡改检测中的数据，删除重试
            DeleteServiceHelper.delete("fgptas_audit_retry_new",
                    new QFilter[]{
                            new QFilter("billid", QCP.equals, billId),
                            new QFilter("method", QCP.equals, "preaudit")
                    });
        } else {
            // 预处理失败，记录重试次数或记录一条新的重试数据
            if (retryInfo == null) {
                // The stored JSON should replay as an automatic partial retry with no schema list,
                // so these fields are reset before serializing. The caller's values are put back
                // afterwards, because the caller keeps using the same object.
                boolean isManualRetry = parameter.isManualRetry();
                String retryScope = parameter.getRetryScope();
                List<String> schemaNumbers = parameter.getSchemaNumbers();
                parameter.manualRetry(false);
                parameter.retryScope(PreProcessRetryScope.PARTIAL.getScope());
                parameter.schemaNumbers(null);

                DynamicObject auditRetry = BusinessDataServiceHelper.newDynamicObject("fgptas_audit_retry_new");
                auditRetry.set("parameter", SerializationUtils.toJsonString(parameter));
                auditRetry.set("method", "preaudit");
                auditRetry.set("billid", billId);
                auditRetry.set("billno", modalPreResult.getString("billno"));
                // The manual flag is kept in its own column because getRetryList sorts manual
                // records first.
                auditRetry.set("ismanualretry", isManualRetry);
                SaveServiceHelper.save(new DynamicObject[]{auditRetry});

                parameter.manualRetry(isManualRetry);
                parameter.retryScope(retryScope);
                parameter.schemaNumbers(schemaNumbers);
            } else {
                // Manual retries do not use up the automatic count; only the retry time is
                // refreshed.
                if (!parameter.isManualRetry()) {
                    retryInfo.set("retrytimes", retryInfo.getInt("retrytimes") + 1);
                }
                retryInfo.set("retrytime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{retryInfo});

                int maxRetryTimes = getMaxRetryTimes();
                // With the default ceiling of 12, an automatic retry that raises retrytimes from
                // 11 to 12 makes this true, and the method returns true.
                if (retryInfo.getInt("retrytimes") >= maxRetryTimes) {
                    log.info("单据{}预处理重试次数{}已达上限{}", 
                            billId, retryInfo.getInt("retrytimes"), maxRetryTimes);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 保存重试记录，用于预处理失败后的重试。
     * 如果已有记录，且没有参数信息，则保存参数信息和手动重试标志；needrefetchimage 为 1 时重置为 0。
     *
     * @param billAuditHelperParam 审核参数
     */
    public static void saveRetryInfo(BillAuditHelperParam billAuditHelperParam) {
        // The entity id must be a Long, or this cast throws before anything is written.
        Long billId = (Long) billAuditHelperParam.getEntityId();
        // 暂存，后面会改回来
        boolean isManualRetry = billAuditHelperParam.isManualRetry();
        String retryScope = billAuditHelperParam.getRetryScope();
        List<String> schemaNumbers = billAuditHelperParam.getSchemaNumbers();
        billAuditHelperParam.manualRetry(false);
        billAuditHelperParam.retryScope(PreProcessRetryScope.PARTIAL.getScope());
        billAuditHelperParam.schemaNumbers(null);

        // This lock is shared with markNeedRefetchImage, so setting and clearing needrefetchimage
        // for one bill never interleave. If the lock is not obtained within 3000 ms, nothing is
        // written, but the parameter fields are still restored below.
        try (DLock lock = DLock.create(RETRY_WRITE_LOCK_PATH + billId)) {
            if (lock.tryLock(3000)) {
                DynamicObject retryInfo = BusinessDataServiceHelper.loadSingle("fgptas_audit_retry_new",
                        "id,retrytimes,retrytime,parameter,needrefetchimage",
                        new QFilter[]{
                                new QFilter("billid", QCP.equals, billId),
                                new QFilter("method", QCP.equals, "preaudit")
                        });
                if (retryInfo == null) {
                    DynamicObject auditRetry = BusinessDataServiceHelper.newDynamicObject("fgptas_audit_retry_new");
                    auditRetry.set("parameter", SerializationUtils.toJsonString(billAuditHelperParam));
                    auditRetry.set("method", "preaudit");
                    auditRetry.set("billid", billId);
                    auditRetry.set("ismanualretry", isManualRetry);
                    SaveServiceHelper.save(new DynamicObject[]{auditRetry});
                } else {
                    // Clears a pending refetch request, so the next dealPreAuditRetry check is no
                    // longer held back by it.
                    if ("1".equals(retryInfo.getString("needrefetchimage"))) {
                        retryInfo.set("needrefetchimage", "0");
                    }
                    // An existing parameter is never overwritten. It is only filled for records
                    // created without one, such as those from markNeedRefetchImage.
                    if (StringUtils.isEmpty(retryInfo.getString("parameter"))) {
                        retryInfo.set("parameter", SerializationUtils.toJsonString(billAuditHelperParam));
                        retryInfo.set("ismanualretry", isManualRetry);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{retryInfo});
                }
            }
        }

        // 还原，避免影响后面的逻辑
        billAuditHelperParam.manualRetry(isManualRetry);
        billAuditHelperParam.retryScope(retryScope);
        billAuditHelperParam.schemaNumbers(schemaNumbers);
    }

    /**
     * 标记需要重新拉取影像。
     * 如果已有记录，则标记 needrefetchimage 为 1，否则新建一条标记为 1 的记录。
     * @param billId 预处理单据ID
     */
    public static void markNeedRefetchImage(Long billId) {
        // Takes the same per-bill lock as saveRetryInfo.
        try (DLock lock = DLock.create(RETRY_WRITE_LOCK_PATH + billId)) {
            if (lock.tryLock(3000)) {
                QFilter[] qFilters = {
                    new QFilter("billid", QCP.equals, billId),
                    new QFilter("method", QCP.equals, "preaudit")
                };
                DynamicObject retryInfo = BusinessDataServiceHelper.loadSingle("fgptas_audit_retry_new", "id,needrefetchimage", qFilters);
                if (retryInfo != null) {
                    retryInfo.set("needrefetchimage", "1");
                    SaveServiceHelper.save(new DynamicObject[]{retryInfo});
                } else {
                    // The new record has no parameter, bill number or manual flag; saveRetryInfo
                    // fills in the parameter later.
                    DynamicObject auditRetry = BusinessDataServiceHelper.newDynamicObject("fgptas_audit_retry_new");
                    auditRetry.set("method", "preaudit");
                    auditRetry.set("billid", billId);
                    auditRetry.set("needrefetchimage", "1");
                    SaveServiceHelper.save(new DynamicObject[]{auditRetry});
                }
            }
        }
    }

    /**
     * 从任务配置中查询单据最大重试次数
     * @return 最大重试次数
     */
    private static int getMaxRetryTimes() {
        // 任务ID: 43IUSRVXOV1D
        try (DataSet dataSet = DB.queryDataSet("getMaxRetryTimes", DBRoute.of("sys"),
                "SELECT FPARAMVALUE FROM T_SCH_TASKDEFENTRY WHERE FID = '43IUSRVXOV1D' AND FPARAMNAME = 'maxPriority'")) {
            // Only the first row is read. A non-numeric value falls back to 12, and so does any
            // query exception caught below.
            if (dataSet.hasNext()) {
                return NumberUtils.toInt(dataSet.next().getString("FPARAMVALUE"), DEFAULT_MAX_RETRY_TIMES);
            }
        } catch (Exception e) {
            log.warn("查询调度作业maxPriority异常，使用默认值12", e);
        }
        return DEFAULT_MAX_RETRY_TIMES;
    }

    public static DynamicObjectCollection getRetryList(Map<String, Object> param) {
        // A missing key concatenates to "null", which toInt cannot parse, so top becomes 50.
        int top = NumberUtils.toInt(param.get("top") + "", 50);
        int maxPriority = NumberUtils.toInt(param.get("maxPriority") + "", DEFAULT_MAX_RETRY_TIMES);
        // Selects records with retrytimes ≤ maxPriority. With the default of 12, a record at 12 is
        // still listed and one at 13 is not. Manual records come first, then ascending id.
        QFilter[] qFilters = {
                new QFilter("retrytimes", QCP.less_equals, maxPriority)
        };
        return QueryServiceHelper.query("fgptas_audit_retry_new",
                "parameter, method, billid, id", qFilters,
                "ismanualretry desc,id asc", top);
    }

    /**
     * Checks run in order: runtime status, then OCR status, then risk. The first check that needs
     * a retry upserts the queue row and returns. If none does, the row is deleted.
     */
    public static void save(DynamicObject billAudit) {
        //判定需要放入重试任务
        boolean repairable = false;
        String billNo = billAudit.getString("billno");
        FGPTASAuditStatus status = FGPTASAuditStatus.keyOf(billAudit.getString("runtimestatus"));
        // A status key that keyOf does not recognise becomes null, which enters this branch; the
        // non-running path then saves a null status.
        if (status != FGPTASAuditStatus.NO_ATTACHMENT
                && status != FGPTASAuditStatus.SUCCESS) {
            //单据审核状态不是无单据附件或者成功
            if (FGPTASAuditStatus.isRunning(status)) {
                //单据审核状态为正在运行中，放入重试任务但不增加优先级
                save(billNo, billAudit.getPkValue(), 0, status.key);
                repairable = true;
            } else {
                //单据审核状态为非成功（失败或者超时），应该放入重试
                save(billNo, billAudit.getPkValue(), 1, status == null ? null : status.key);
                repairable = true;
            }
        }

        if (repairable) {
            //已经放入审核重试任务
            return;
        }

        //检查OCR结果
        OcrStatus ocrStatus = OcrStatus.keyOf(billAudit.getString("ocr_status"));
        if (ocrStatus == OcrStatus.RUNNING) {
            //OCR状态为正在进行中，放入重试任务但不增加优先级
            save(billNo, billAudit.getPkValue(), 0, ocrStatus.getKey());
            repairable = true;
        } else if (ocrStatus == OcrStatus.FAIL) {
            // An OCR failure whose error contains the no-attachment code is not queued here. It
            // falls through to the risk check instead.
            String ocrError = billAudit.getString("ocr_error");//先判断是否为NO_ATTACHMENT，如果是，说明为无附件，无需进行重试
            if (ocrError == null || !ocrError.contains(AuditErrorCode.NO_ATTACHMENT.getCode())) {
                //OCR状态为失败
                save(billNo, billAudit.getPkValue(), 1, ocrStatus.getKey());
                repairable = true;
            }
        } else if (ocrStatus == null) {
            //OCR状态为空，应该放入重试
            save(billNo, billAudit.getPkValue(), 1, null);
            repairable = true;
        }

        if (repairable) {
            //已经放入审核重试任务
            return;
        }

        // 风险状态为失败或者为null
        if (BillAuditHelper.enableRisk(billAudit)
                && (BillAuditHelper.riskStatus(billAudit) == null || !BillAuditHelper.riskStatus(billAudit))) {
            save(billNo, billAudit.getPkValue(), 1, null);
            repairable = true;
        }

        // All checks passed, so any stale queue row for this bill is removed.
        if (!repairable) {
            delete(billAudit.getPkValue());
        }
    }

    /**
     * A pk that is missing, non-numeric or 0 is logged and ignored. The write runs in a new
     * transaction, so it commits separately from the caller's. On failure it is rolled back and
     * the exception is rethrown.
     */
    private static void save(String billNo, Object billAuditPK, int timesAddOn, String status) {
        long pk = NumberUtils.toLong(billAuditPK + "", 0L);
        if (pk == 0L) {
            log.error("invalid pk:" + billAuditPK);
            return;
        }
        try (TXHandle txHandle = TX.requiresNew("kd.fi.fgptas.business.audit.helper.RetryOrmUtil.save" + pk)) {
            try {
                QFilter[] qFilters = new QFilter(BILL_AUDIT_PK, QCP.equals, pk).toArray();
                DynamicObject billAuditRe;
                if (QueryServiceHelper.exists(ENTITY, qFilters)) {
                    billAuditRe = BusinessDataServiceHelper.loadSingle(ENTITY, qFilters);
                } else {
                    billAuditRe = BusinessDataServiceHelper.newDynamicObject(ENTITY, true, null);
                    billAuditRe.set(BILL_AUDIT_PK, pk);
                    billAuditRe.set(BILL_NO, billNo);
                }
                int priority = billAuditRe.getInt(PRIORITY);
                // Adds to the current value. For example, an existing row at priority 3 with
                // timesAddOn 1 is saved as 4.
                billAuditRe.set(PRIORITY, priority + timesAddOn);
                // A blank status keeps whatever status the row already had.
                if (StringUtils.isNotBlank(status)) {
                    billAuditRe.set(BILL_AUDIT_STATUS, status);
                }
                // Records the trace id of the request that last touched the row.
                billAuditRe.set(TRACE_ID, RequestContext.get().getTraceId());
                SaveServiceHelper.save(new DynamicObject[]{billAuditRe});
            } catch (Exception exception) {
                log.error(exception.getMessage(), exception);
                txHandle.markRollback();
                throw exception;
            }
        }
    }

    public static void delete(Object billAuditPK) {
        // Uses the same pk rule as save: values that are not parseable or are 0 are logged and
        // skipped.
        long pk = NumberUtils.toLong(billAuditPK + "", 0L);
        if (pk == 0L) {
            log.error("invalid pk:" + billAuditPK);
            return;
        }
        try (TXHandle txHandle = TX.requiresNew("kd.fi.fgptas.business.audit.helper.RetryOrmUtil.delete" + pk)) {
            try {
                QFilter[] qFilters = new QFilter(BILL_AUDIT_PK, QCP.equals, pk).toArray();
                DeleteServiceHelper.delete(ENTITY, qFilters);
            } catch (Exception exception) {
                log.error(exception.getMessage(), exception);
                txHandle.markRollback();
                throw exception;
            }
        }
    }

    public static Set<Long> query(Map<String, Object> params) {
        int top = NumberUtils.toInt(params.get("top") + "", 50);
        // When maxPriority is absent, it stays at Integer.MIN_VALUE and no filter is applied, so
        // the first top rows of the whole queue are returned.
        int maxPriority = NumberUtils.toInt(params.get("maxPriority") + "", Integer.MIN_VALUE);
        QFilter[] qFilters = null;
        if (maxPriority > Integer.MIN_VALUE) {
            qFilters = new QFilter[]{
                    new QFilter(PRIORITY, QCP.less_equals, maxPriority)
            };
        }
        // Rows are ordered by priority ascending, so the least-retried bills come first.
        DynamicObject[] objects = BusinessDataServiceHelper.load(ENTITY,
                PRIORITY + "," + BILL_AUDIT_PK, qFilters, PRIORITY, top);
        Set<Long> ids = new HashSet<>(objects.length);
        for (DynamicObject object : objects) {
            // Each row handed out is bumped by one. With maxPriority 5, a row at 5 is saved as 6
            // and is not selected again.
            object.set(PRIORITY, object.getInt(PRIORITY) + 1);
            ids.add(object.getLong(BILL_AUDIT_PK));
        }
        // 查询时增加重试优先级
        try (TXHandle txHandle = TX.requiresNew("kd.fi.fgptas.business.audit.helper.RetryOrmUtil.addOn")) {
            try {
                SaveServiceHelper.save(objects);
            } catch (Exception exception) {
                log.error(exception.getMessage(), exception);
                txHandle.markRollback();
                throw exception;
            }
        }
        return ids;
    }

    /**
     * Returns true when no queue row existed and the full classification ran. That run may still
     * write nothing, since an unrepairable bill only triggers a delete.
     */
    public static boolean insert(DynamicObject billAudit) {
        Object pkValue = billAudit.getPkValue();
        if (!QueryServiceHelper.exists(ENTITY, new QFilter(BILL_AUDIT_PK, QCP.equals, pkValue).toArray())) {
            save(billAudit);
            return true;
        }
        //已经保存过了，无需再保存
        return false;
    }
}

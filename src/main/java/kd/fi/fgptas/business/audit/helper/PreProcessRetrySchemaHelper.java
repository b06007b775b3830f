/*
 * Records, for each scene and task, which schema numbers should run again on retry.
 * saveRetrySchemaInfo first filters the request through needSaveRetrySchemaInfo. Both it and the
 * page-open setRetrySchema then take a distributed lock named from scene and task id before the
 * private setRetrySchema reads and writes the record. A record created on page open is never
 * changed afterwards, while other records have their schema list replaced on each save.
 * existRetrySchemaInfo and getRetrySchema read records back by task or by bill.
 */
package kd.fi.fgptas.business.audit.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fgptas.business.audit.filter.AttachFilterHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.fi.fgptas.business.enums.PreAuditScene;

import org.apache.commons.lang3.StringUtils;

public class PreProcessRetrySchemaHelper {

    private static final Log log = LogFactory.getLog(PreProcessRetrySchemaHelper.class);

    private static final String RETRY_SCHEMA_ENTITY = "fgptas_retry_execschema";

    /**
     * Filled with scene, then task id, so writers for the same scene and task exclude each other
     * while other pairs proceed in parallel.
     */
    private static final String LOCK_PATH = "fgptas_retry_idi_schema_%s_%s";

    /**
     * Wait passed to tryLock; if the lock is not obtained in that time, the save is skipped
     * without any error.
     */
    private static final long LOCK_WAIT = 5000L;

    /**
     * 保存重试的方案编号
     *
     * @param billAuditHelperParam
     */
    public static void saveRetrySchemaInfo(BillAuditHelperParam billAuditHelperParam) {
        boolean needSaveRetryInfo = PreProcessRetrySchemaHelper.needSaveRetrySchemaInfo(billAuditHelperParam);
        log.info("是否需要保存重试方案信息：" + needSaveRetryInfo);
        if (!needSaveRetryInfo) {
            return;
        }
        String scene = billAuditHelperParam.getScene();
        String taskId = billAuditHelperParam.getTaskId();
        // In the isomerism scene the record and lock are keyed by the isomerism task id instead of
        // the normal task id.
        if (PreAuditScene.ISOMERISM.getScene().equals(scene)) {
            scene = PreAuditScene.ISOMERISM.getScene();
            taskId = billAuditHelperParam.getIsomerismTaskId();
        }
        // 加分布式锁
        try (DLock lock = DLock.create(String.format(LOCK_PATH, scene, taskId))) {
            if (lock.tryLock(LOCK_WAIT)) {
                // Passes isOpenPage false and the isomerism bill id, which lands in the
                // isomerismbillid field only when a new record is created.
                setRetrySchema(taskId, scene, (Long) billAuditHelperParam.getEntityId(), billAuditHelperParam.getSchemaNumbers(),
                        false, billAuditHelperParam.getIsomerismBillId());
            }
        }
    }

    /**
     * 重试方案信息是否存在
     *
     * @param billAuditHelperParam
     * @return
     */
    public static boolean existRetrySchemaInfo(BillAuditHelperParam billAuditHelperParam) {
        String scene = billAuditHelperParam.getScene();
        String taskId = billAuditHelperParam.getTaskId();
        // Unlike saving, a blank scene here is treated as isomerism and looked up by the isomerism
        // task id.
        if (PreAuditScene.ISOMERISM.getScene().equals(scene) || StringUtils.isBlank(scene)) {
            scene = PreAuditScene.ISOMERISM.getScene();
            taskId = billAuditHelperParam.getIsomerismTaskId();
        }
        QFilter sceneFilter = new QFilter("scene", "=", scene);
        QFilter taskIdFilter = new QFilter("taskid", "=", taskId);
        return QueryServiceHelper.exists(RETRY_SCHEMA_ENTITY, new QFilter[]{taskIdFilter, sceneFilter});
    }

    /**
     * 根据单据id获取重试的方案编号
     *
     * @param billId
     * @return
     */
    public static DynamicObject[] getRetrySchema(long billId) {
        // Matches by bill only, so it can return records from several scenes and tasks.
        return BusinessDataServiceHelper.load(RETRY_SCHEMA_ENTITY,
                "billid,scene,taskid,schemas,isomerismbillid,executetime", new QFilter[]{new QFilter("billid", "=", billId)});
    }

    /**
     * 打开页面时保存对应的重试方案
     *
     * @param taskId
     * @param scene
     * @param billId
     * @param schemaNo
     */
    public static void setRetrySchema(String taskId, String scene, Long billId, String schemaNo) {
        // 加分布式锁
        try (DLock lock = DLock.create(String.format(LOCK_PATH, scene, taskId))) {
            if (lock.tryLock(LOCK_WAIT)) {
                // The page-open path saves a single schema number with isOpenPage true, which
                // freezes the record against all later saves.
                setRetrySchema(taskId, scene, billId, Collections.singletonList(schemaNo), true, "");
            }
        }
    }

    /**
     * 保存重试的方案编号
     *
     * @param scene
     * @param billId
     * @param schemaNos
     * @param isOpenPage
     */
    private static void setRetrySchema(String taskId, String scene, Long billId, List<String> schemaNos, boolean isOpenPage,
                                       String isomerismBillId) {
        QFilter sceneFilter = new QFilter("scene", "=", scene);
        QFilter taskIdFilter = new QFilter("taskid", "=", taskId);
        // Looks up by task id and scene, the same pair that names the lock, so the read and the
        // save below happen under one lock.
        DynamicObject retrySchemaInfo = BusinessDataServiceHelper.loadSingle(RETRY_SCHEMA_ENTITY, new QFilter[]{taskIdFilter, sceneFilter});
        // 打开查看页面，不重复保存数据
        if (retrySchemaInfo != null && retrySchemaInfo.getBoolean("isopenpage")) {
            return;
        }
        Date date = new Date();
        if (retrySchemaInfo == null) {
            retrySchemaInfo = BusinessDataServiceHelper.newDynamicObject(RETRY_SCHEMA_ENTITY);
            retrySchemaInfo.set("taskid", taskId);
            retrySchemaInfo.set("scene", scene);
            retrySchemaInfo.set("billid", billId);
            // Schema numbers are stored as a JSON array string, for example ["S1"] for a single
            // page-open schema.
            retrySchemaInfo.set("schemas", JSONObject.toJSONString(schemaNos));
            retrySchemaInfo.set("isopenpage", isOpenPage);
            retrySchemaInfo.set("createtime", date);
            retrySchemaInfo.set("modifytime", date);
            retrySchemaInfo.set("isomerismbillid", isomerismBillId);
        } else {
            boolean originalOpenPage = retrySchemaInfo.getBoolean("isopenpage");
            // 原来为打开页面，但是现在不是打开页面，这里不处理
            if (originalOpenPage && !isOpenPage) {
                return;
            }
            // An existing record has only schemas and modifytime replaced; task, scene, bill, flag
            // and creation time keep their first values.
            retrySchemaInfo.set("schemas", JSONObject.toJSONString(schemaNos));
            retrySchemaInfo.set("modifytime", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[]{retrySchemaInfo});
    }

    /**
     * 是否需要保存重试方案
     *
     * @param billAuditHelperParam
     * @return
     */
    private static boolean needSaveRetrySchemaInfo(BillAuditHelperParam billAuditHelperParam) {
        String scene = billAuditHelperParam.getScene();
        // Scheduled retries, image-ready runs and calls without a scene never record schemas.
        if (PreAuditScene.SCHEDULE_RETRY.getScene().equals(scene)
                || PreAuditScene.IMAGE_READY.getScene().equals(scene)
                || StringUtils.isBlank(scene)) {
            return false;
        }
        // Each check below returns false as soon as it fails, so every one must pass for a save.
        boolean executePreAudit = billAuditHelperParam.isExecutePreAudit();
        if (!executePreAudit) {
            return false;
        }
        // 判断是否满足预处理执行的过滤条件
        boolean shouldExecutePreAudit = AttachFilterHelper.shouldExecutePreAudit(billAuditHelperParam);
        log.info("是否满足预处理执行的过滤条件：" + shouldExecutePreAudit);
        if (!shouldExecutePreAudit) {
            // Besides refusing the save, a failed filter also turns off executePreAudit on the
            // passed parameter object.
            billAuditHelperParam.executePreAudit(false);
            return false;
        }
        boolean executeSchema = billAuditHelperParam.isExecuteSchema();
        if (!executeSchema) {
            return false;
        }
        boolean executeSchemaWithoutNumbers = billAuditHelperParam.isExecuteSchemaWithoutNumbers();
        List<String> schemaNumbers = billAuditHelperParam.getSchemaNumbers();
        // An empty schema list is accepted only when schemas may run without numbers.
        if (!executeSchemaWithoutNumbers && CollectionUtils.isEmpty(schemaNumbers)) {
            return false;
        }
        String taskId = billAuditHelperParam.getTaskId();
        String isomerismTaskId = billAuditHelperParam.getIsomerismTaskId();
        // 异构任务id、普通智能任务id都为空时，不允许保存重试方案
        if (StringUtils.isAllBlank(taskId, isomerismTaskId)) {
            return false;
        }
        // 仅记录智能任务成功后才执行的方案
        return billAuditHelperParam.isExecuteAfterPreAuditSuccess();
    }
}

/*
 * Runs a bill's pre-audit once at a time per entity id, then dispatches insight schemas on the
 * result, and reads back audit and risk status for a bill. process validates the request and
 * records retry schema info. It then guards the bill with a distributed lock and a cache marker
 * holding a UUID, and hands the work to a thread pool. The pooled doPreAuditTask takes the same
 * lock again and runs the attachment pre-audit. On success it calls the new schema path, and it
 * falls back to the old path when no retry schema info is registered. It clears the marker when
 * done. The search and risk methods are read-only helpers that stand apart from that flow.
 */
package kd.fi.fgptas.business.audit.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fgptas.business.audit.BillAttachPreProcessHelper;
import kd.fi.fgptas.business.audit.BillAuditResult;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.OcrStatus;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.fi.fgptas.business.enums.ModalPreStatus;
import kd.fi.fgptas.business.enums.PreAuditScene;

import org.apache.commons.lang3.StringUtils;

/**
 * Every method is static, and the only state shared between calls is held in the distributed lock
 * and the application cache, both keyed by entity id.
 */
public class BillAuditHelper {

    private static final Log log = LogFactory.getLog(BillAuditHelper.class);

    /**
     * Both process and doPreAuditTask build the lock name from this prefix and the entity id, so
     * they exclude each other for the same bill; entity 1001 gives "modal_pre_lock/1001".
     */
    private static final String PRE_AUDIT_LOCK_PATH = "modal_pre_lock/";

    private static final String APP_KEY = "fgptas";

    /**
     * Cache key prefix for the UUID of the pending pre-audit task; entity 1001 gives
     * "modalPreBillUUID_1001" in the cache region named by APP_KEY.
     */
    private static final String CACHE_KEY = "modalPreBillUUID_";

    /**
     * 稽核预处理方法
     */
    @Deprecated
    public static BillAuditResult preBuildBillAudit(BillAuditHelperParam param) {
        // Kept only as an alias that delegates unchanged to process.
        return process(param);
    }


    /**
     * Always returns success once the task is submitted, so the real pre-audit outcome never
     * reaches this caller; errors are returned only for missing parameters or a bill already in
     * progress.
     */
    public static BillAuditResult process(BillAuditHelperParam param) {
        boolean valid = checkParameter(param);
        if (!valid) {
            return BillAuditResult.toError(new ErrorCode(PreProcessError.PRE_PROCESS_PARAM_MISS.getErrCode(), PreProcessError.PRE_PROCESS_PARAM_MISS.getErrMsg()));
        }
        // This runs before the lock, so a request turned away below as already in progress has
        // still saved its retry schema info.
        PreProcessRetrySchemaHelper.saveRetrySchemaInfo(param);
        // 基于单据的全局互斥锁
        try (DLock lock = DLock.create(PRE_AUDIT_LOCK_PATH + param.getEntityId())) {
            // tryLock without a wait fails at once if another caller holds this bill's lock.
            if (!lock.tryLock()) {
                log.info("获取锁失败：" + param.getEntityId());
                // 需要更新图片的标记位

                if (PreAuditScene.IMAGE_READY.getScene().equals(param.getScene())) {
                    // An image-ready request that is rejected still flags the bill to refetch
                    // images, so the newer images are not lost; the cast needs the entity id to be
                    // a Long.
                    RetryOrmHelper.markNeedRefetchImage((Long) param.getEntityId());
                }
                return BillAuditResult.toError(new ErrorCode(PreProcessError.PRE_PROCESS_DOING.getErrCode(), PreProcessError.PRE_PROCESS_DOING.getErrMsg()));
            }
            // A non-empty marker other than the text "null" means a task has already been queued
            // and not yet finished; that task's finally block clears the marker.
            String preUUID = AppCache.get(APP_KEY).get(CACHE_KEY + param.getEntityId(), String.class);
            if (!(StringUtils.isEmpty(preUUID) || "null".equalsIgnoreCase(preUUID))) {
                log.info("当前已有待执行预处理任务，当前任务不执行，预处理UUID=" + preUUID);
                // 需要更新图片的标记位
                if (PreAuditScene.IMAGE_READY.getScene().equals(param.getScene())) {
                    RetryOrmHelper.markNeedRefetchImage((Long) param.getEntityId());
                }
                return BillAuditResult.toError(new ErrorCode(PreProcessError.PRE_PROCESS_DOING.getErrCode(), PreProcessError.PRE_PROCESS_DOING.getErrMsg()));
            }
            // The fresh UUID is stored both on param and in the cache. The pooled task compares
            // the two to check that it is still the task the marker was set for.
            String uuId = UUID.randomUUID().toString();
            param.lockUUID(uuId);
            // The marker is set while the lock is still held, so a concurrent process call that
            // gets the lock next will see it. The third argument, 10 * 60 = 600, bounds how long
            // the entry lasts.
            AppCache.get(APP_KEY).put(CACHE_KEY + param.getEntityId(), uuId, 10 * 60);
            // 转交到异步线程池
            ThreadService.execute(() -> doPreAuditTask(param), TaskType.FGPTAS_PRE_AUDIT);
        }
        // 预处理任务提交后，均返回成功
        return BillAuditResult.toSuccess();
    }


    /**
     * 异步执行的任务
     */
    private static List<BillAuditResult> doPreAuditTask(BillAuditHelperParam param) {

        // 基于单据的全局互斥锁
        try (DLock lock = DLock.create(PRE_AUDIT_LOCK_PATH + param.getEntityId())) {
            // Here tryLock waits up to 5000 ms, which covers the case where the submitting process
            // call still holds the lock when this task starts.
            if (!lock.tryLock(5000L)) {
                log.info("获取锁失败：" + param.getEntityId());
                return Collections.singletonList(BillAuditResult.toError(new ErrorCode(PreProcessError.PRE_PROCESS_DOING.getErrCode(), PreProcessError.PRE_PROCESS_DOING.getErrMsg())));
            }
            try {
                // An empty or "null" marker lets the task go ahead, as does a marker equal to its
                // own lockUUID.
                String cacheUUId = AppCache.get(APP_KEY).get(CACHE_KEY + param.getEntityId(), String.class);
                // 判断如果不是当前任务生成的UUID，说明已经有后续任务在等了，放弃执行
                if (StringUtils.isNotEmpty(cacheUUId)
                        && (!("null".equalsIgnoreCase(cacheUUId)))
                        && (!cacheUUId.equalsIgnoreCase(param.getLockUUID()))) {
                    return Collections.singletonList(BillAuditResult.toError(new ErrorCode(PreProcessError.PRE_PROCESS_DOING.getErrCode(), PreProcessError.PRE_PROCESS_DOING.getErrMsg()))) ;
                }

                // Defaults to one success result, so that result is returned when the pre-audit is
                // skipped.
                List<BillAuditResult> results = Collections.singletonList(BillAuditResult.toSuccess());
                DynamicObject modalPreResult = null;
                boolean retryLimitReached = false;
                boolean hasChange = false;
                // checkGptUser returns true on every path, so only isExecutePreAudit decides; it
                // is still called for its side effect of copying the request context with the GPT
                // user id.
                if (param.isExecutePreAudit() && checkGptUser(param)) {
                    addLog4ManualRetry(param);
                    // 预处理前记录重试信息
                    RetryOrmHelper.saveRetryInfo(param);
                    // 预处理
                    BillAttachPreProcessHelper helper = new BillAttachPreProcessHelper(param);
                    results = helper.preAudit();
                    modalPreResult = helper.getModalPreResult();
                    // The retry bookkeeping needs the pre-audit result. Its return value tells the
                    // new schema path whether the retry limit was hit.
                    retryLimitReached = RetryOrmHelper.dealPreAuditRetry(modalPreResult, param);
                    hasChange = helper.isHasChange();
                }
                // 预处理是否成功
                boolean preAuditSuccess = (modalPreResult != null && ModalPreStatus.SUCCESS.getStatus().equals(modalPreResult.getString("status")));
                // Success requires a result row whose status equals the SUCCESS status. When the
                // pre-audit is skipped, modalPreResult stays null and the new schema path does not
                // run.
                if (preAuditSuccess) {
                    executeSchemaNew(param, retryLimitReached,hasChange);
                }
                // 如果不是新逻辑，则进行老逻辑的执行
                if (!PreProcessRetrySchemaHelper.existRetrySchemaInfo(param)) {
                    // The old path runs whenever no retry schema info exists for this request,
                    // whether or not the pre-audit succeeded; executeSchemaOld itself weighs
                    // preAuditSuccess.
                    executeSchemaOld(preAuditSuccess, param,hasChange);
                }
                return results;
            } catch (Throwable e) {
                // Any failure, including a ClassCastException from a non-Long entity id, is only
                // logged, and control falls through to the final success return.
                log.error("预处理执行异常" + e.getMessage(), e);
            } finally {
                // The cache marker is removed on every exit, so the next process call for this
                // bill can queue a task.
                AppCache.get(APP_KEY).remove(CACHE_KEY + param.getEntityId());
            }
        }
        // Reached only when a Throwable was caught above.
        return Collections.singletonList(BillAuditResult.toSuccess());
    }

    /**
     * 校验参数是否完整
     */
    private static boolean checkParameter(BillAuditHelperParam param) {
        // A null param or a blank entity number or id gives false, which process turns into the
        // PRE_PROCESS_PARAM_MISS error.
        if (param == null) {
            log.error("参数为null！！");
            return false;
        }
        // The trace id of the calling request is saved on param before the work moves to the pool
        // thread; it is null when there is no request context.
        RequestContext requestContext = RequestContext.get();
        String traceId = requestContext == null ? null : requestContext.getTraceId();
        param.traceId(traceId);
        String entityNumber = param.getEntityNumber();
        Object entityId = param.getEntityId();
        if (StringUtils.isBlank(entityNumber) || entityId == null) {
            log.error("entityNumber 和 entityId 不能为空");
            return false;
        }
        return true;
    }

    /**
     * 添加手工操作日志
     */
    private static void addLog4ManualRetry(BillAuditHelperParam param) {
        // Writes an operation log only for manual retries, with the entity id filling the %s in
        // the description.
        if (!param.isManualRetry()) {
            return;
        }
        MultiLangEnumBridge opName = new MultiLangEnumBridge("预处理手工重试", "BillAuditHelper_0", "fi-fgptas-business");
        MultiLangEnumBridge opDes = new MultiLangEnumBridge("单据id:%s手工重试触发成功", "BillAuditHelper_1", "fi-fgptas-business");
        OpLogAppInfo opLogAppInfo = new OpLogAppInfo();
        opLogAppInfo.setBizAppID(APP_KEY);
        opLogAppInfo.setBizObjID("fgptas_modal_pre_new");
        opLogAppInfo.setOpName("manualRetry", opName);
        opLogAppInfo.setOpDesc(opDes, new String[]{String.valueOf(param.getEntityId())});
        LogServiceHelper.addLog(opLogAppInfo);
    }

    /**
     * Sets the GPT user on param only when the setting is enabled and the configured user exists
     * and is enabled. A missing setting (id 0), a missing user or a disabled user is only logged.
     */
    private static boolean checkGptUser(BillAuditHelperParam param) {
        if (param.isUseFgptasUser()) {
            // Reads the first audit init record with no filter; with no record, the user id stays
            // 0.
            DynamicObject initInfo = QueryServiceHelper.queryOne("fgptas_audit_init", "fgptasuser.id", null);
            long gptUser = 0;
            if (initInfo != null) {
                gptUser = initInfo.getLong("fgptasuser.id");
            }

            if (gptUser == 0) {
                log.error("未设置gpt用户");
            } else {
                QFilter qFilter = new QFilter("id", "=", gptUser);
                DynamicObject licenseCheckUser = QueryServiceHelper.queryOne("bos_user", "id,enable", new QFilter[]{qFilter});
                // 校验用户有效性
                if (licenseCheckUser == null) {
                    log.info("许可验证用户不存在");
                } else if (!licenseCheckUser.getBoolean("enable")) {
                    log.info("许可验证用户已被禁用");
                } else {
                    // 生效用户
                    param.gptUserId(gptUser);
                }
            }
        }
        // 复制请求上下文，传递用户Id
        RequestContextHelper.copy(RequestContext.get(), String.valueOf(param.getGptUserId()));
        // The context is copied with whatever getGptUserId holds, set above or not.
        return true;
    }

    /**
     * 上单后的场景方案 老逻辑
     *
     * @param preAuditSuccess 预处理是否成功
     */
    private static void executeSchemaOld(boolean preAuditSuccess, BillAuditHelperParam param,boolean hasChange) {
        // 是否预处理成功后执行
        boolean executeAfterPreAuditSuccess = param.isExecuteAfterPreAuditSuccess();
        // 是否执行方案
        boolean executeSchema = param.isExecuteSchema();
        // 无方案是否执行
        boolean executeSchemaWithoutNumbers = param.isExecuteSchemaWithoutNumbers();
        // 洞察方案编码
        List<String> schemaNumbers = param.getSchemaNumbers();
        // 是否需要执行方案
        boolean needExecuteSchema = param.isExecuteSchema()
                && ((!(executeAfterPreAuditSuccess)) || preAuditSuccess)
                && (executeSchemaWithoutNumbers || CollectionUtils.isNotEmpty(schemaNumbers));
        // Schemas run only when executeSchema is true and a number list or
        // executeSchemaWithoutNumbers allows it. If executeAfterPreAuditSuccess is set, the
        // pre-audit must also have succeeded: with that flag true and preAuditSuccess false, the
        // result is false whatever the rest holds.
        log.info("是否执行方案：{}，预处理成功后执行方案：{}，洞察方案编码集合：{}，没有洞察方案编码也执行：{}，预处理是否成功：{}，最终结果：{}",
                executeSchema, executeAfterPreAuditSuccess, schemaNumbers, executeSchemaWithoutNumbers, preAuditSuccess, needExecuteSchema);
        if (needExecuteSchema) {
            Map<String, Object> extParamMap = new HashMap<>(2);
            extParamMap.put("isApproval", Boolean.TRUE);
            extParamMap.put("needAiAttachment", Boolean.TRUE);
            if (StringUtils.isNotEmpty(param.getIsomerismBillId())) {
                extParamMap.put("isomerismBillId", param.getIsomerismBillId());
            }
            // 需要增加是否需要刷新AI结果哦~~~
            if (hasChange) {
                extParamMap.put("needRefreshAiResult", true);
            }
            // 如果有异构任务id，则在extInfo中传递
            if (StringUtils.isNotEmpty(param.getIsomerismTaskId())) {
                extParamMap.put("isomerismTaskId", param.getIsomerismTaskId());
            }
            // With no schema numbers, the call runs by page id on the bill; otherwise it runs only
            // the listed schemas. Both calls pass "" and the same ext map.
            if (CollectionUtils.isEmpty(schemaNumbers)) {
                DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService", "executeSchemaByPageId",
                        new Object[]{param.getEntityId(),
                                param.getEntityNumber(),
                                "",
                                extParamMap});
            } else {
                DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService", "executeSchemaByList",
                        new Object[]{param.getEntityId(),
                                param.getEntityNumber(),
                                schemaNumbers,
                                "",
                                extParamMap});
            }
        }
    }

    /**
     * 执行方案-新逻辑
     */
    private static void executeSchemaNew(BillAuditHelperParam param, boolean retryLimitReached,boolean hasChange) {
        // The cast needs a Long entity id. Any other type throws, and the caller's catch logs it.
        long entityId = (Long) param.getEntityId();
        // 根据entityId获取登记的方案信息
        DynamicObject[] retrySchemaArray = PreProcessRetrySchemaHelper.getRetrySchema(entityId);
        // Each registered schema record for the bill is dispatched on its own, with ext parameters
        // chosen by its scene.
        if (retrySchemaArray != null) {
            for (DynamicObject retrySchema : retrySchemaArray) {
                String schemas = retrySchema.getString("schemas");
                String scene = retrySchema.getString("scene");
                String taskId = retrySchema.getString("taskid");
                // A new map per record, so keys from one record's scene do not carry over to the
                // next.
                Map<String, Object> extParamMap = new HashMap<>(4);
                extParamMap.put("needAiAttachment", Boolean.TRUE);
                extParamMap.put("isApproval", Boolean.TRUE);

                // 此时需要通知洞察，预处理已经达到上限了
                if (retryLimitReached) {
                    extParamMap.put("backstop", Boolean.TRUE);
                }
                // 需要增加是否需要刷新AI结果哦~~~
                if (hasChange) {
                    extParamMap.put("needRefreshAiResult", Boolean.TRUE);
                }
                // 如果是工作流自动审批器，则需要传递工作流任务id
                if ("IDIAutoSmartApprove".equals(scene)) {
                    // Each scene maps taskid to a different key: workFlowTaskId for workflow,
                    // sscSpecialTaskId for SSC and any unknown scene, and isomerismTaskId for
                    // isomerism.
                    extParamMap.put("autoApprovalType", "workflow");
                    extParamMap.put("workFlowTaskId", taskId);
                }
                // 如果是ssc特殊场景，则需要传递ssc特殊场景类型
                else if ("SSCApprove".equals(scene)) {
                    extParamMap.put("autoApprovalType", "ssc");
                    extParamMap.put("isSSCTask", true);
                    extParamMap.put("sscSpecialTaskId", taskId);
                } else if ("isomerism".equals(scene)) {
                    extParamMap.put("isomerismBillId", retrySchema.getString("isomerismbillid"));
                    extParamMap.put("isomerismTaskId", taskId);
                } else {
                    extParamMap.put("sscSpecialTaskId", taskId);
                }
                log.info("单据ID={}，taskId={}，场景={}，方案集合={}的执行开始时间{}",
                        entityId, taskId, scene, schemas, System.currentTimeMillis());
                try {
                    // schemas holds a JSON array of schema numbers; "[\"A\",\"B\"]" gives a
                    // two-item list and runs by list, while an empty array runs by page id.
                    List<String> schemaNumbers = JSONObject.parseArray(schemas, String.class);
                    if (CollectionUtils.isEmpty(schemaNumbers)) {
                        DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService", "executeSchemaByPageId",
                                new Object[]{param.getEntityId(), param.getEntityNumber(), "", extParamMap});
                    } else {
                        DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService", "executeSchemaByList",
                                new Object[]{param.getEntityId(), param.getEntityNumber(), schemaNumbers, "", extParamMap});
                    }
                } catch (Throwable e) {
                    // A failing record is only logged, so the loop goes on and this record is
                    // still stamped and saved below.
                    log.error("执行方案异常：" + e.getMessage(), e);
                }
                log.info("单据ID={}，taskId={}，场景={}，方案集合={}的执行结束时间{}",
                        entityId, taskId, scene, schemas, System.currentTimeMillis());
                // Saves the execution time on each record after its dispatch, whether the dispatch
                // failed or not.
                retrySchema.set("executetime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{retrySchema});
            }
        }
    }

    /**
     * 查询稽核结果
     *
     * @param entityNumber 实体编码
     * @param pk           实体业务主键
     * @return 稽核对象
     */
    @Deprecated
    public static DynamicObject searchBillAudit(String entityNumber, Object pk) {
        // Builds a param from the two values and delegates to the param-based lookup.
        BillAuditHelperParam billAuditHelperParam = new BillAuditHelperParam().entityNumber(entityNumber).entityId(pk);
        return searchBillAudit(billAuditHelperParam);
    }

    /**
     * 查询稽核结果
     *
     * @param param 稽核所需基础参数
     * @return 稽核对象
     */
    public static DynamicObject searchBillAudit(BillAuditHelperParam param) {
        // Returns null when the entity number is blank or the id is null, and also when no config
        // or entity can be resolved.
        String entityNumber = param.getEntityNumber();
        Object pk = param.getEntityId();
        List<Long> configIds = param.getConfigIds();
        if (StringUtils.isBlank(entityNumber) || pk == null) return null;
        // 模式为2时直接根据第一个配置加载
        if (StringUtils.equals(BillAuditHelperParam.MODE_LOAD, param.getMode())) {
            if (configIds == null || configIds.isEmpty()) return null;
            // In mode "2", no entity is loaded and only the first config id is used; e.g. ids [7,
            // 9] load the audit for config 7.
            return FGPTASAuditHelper.loadBillAudit(pk, configIds.get(0));
        }
        DynamicObject dataEntity;
        try {
            // A load failure is logged and gives null, not an exception.
            dataEntity = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
        } catch (Exception e) {
            log.error(e);
            return null;
        }

        // Picks the audit config that matches the loaded bill among the given ids, then loads the
        // audit result for that config's primary key.
        AuditConfigSearcher searcher = new AuditConfigSearcher();
        DynamicObject auditConfig = searcher.search(dataEntity, configIds);
        if (auditConfig == null) return null;
        return FGPTASAuditHelper.loadBillAudit(pk, auditConfig.getPkValue());
    }

    /**
     * Returns null after logging when the config load throws.
     */
    public static DynamicObject loadAuditConfig(Object configId) {
        try {
            return BusinessDataServiceHelper.loadSingle(configId, "fgptas_auditconfig");
        } catch (Exception e) {
            log.error(e);
        }
        return null;
    }

    /**
     * True only for a non-null object whose riskentry collection is non-null and has at least one
     * row.
     */
    public static boolean enableRisk(DynamicObject obj) {
        return obj != null && obj.getDynamicObjectCollection("riskentry") != null && !obj.getDynamicObjectCollection("riskentry").isEmpty();
    }

    public static Boolean riskStatus(DynamicObject obj) {
        //避免重复加载
        DynamicObjectCollection riskEntry = obj.getDynamicObjectCollection("riskentry");
        // A blank riskstatus on any row means the risk results are still being produced, and null
        // is returned to mark that state. obj and its riskentry collection must be non-null.
        boolean loading = riskEntry.stream().anyMatch(r -> kd.bos.dataentity.utils.StringUtils.isBlank(r.getString("riskstatus")));
        if (loading) {
            return null;
        }
        // True only when every row's status is true; an empty collection gives true, since
        // allMatch holds vacuously.
        return riskEntry.stream().allMatch(r -> r.getBoolean("riskstatus"));
    }

    /**
     * 识别与稽核已结束、启用了风险检查且风险结果尚未全部产出时，视为风险检查运行中
     */
    public static boolean riskRunning(DynamicObject obj) {
        OcrStatus ocrStatus = OcrStatus.keyOf(obj.getString("ocr_status"));
        FGPTASAuditStatus ragStatus = FGPTASAuditStatus.keyOf(obj.getString("runtimestatus"));
        String ocrError = obj.getString("ocr_error");

        // && binds tighter than ||, so the bill counts as finished if OCR succeeded and the audit
        // has finished, or if the audit succeeded and OCR has finished, taking ocr_error into
        // account.
        boolean isFinished = OcrStatus.SUCCESS == ocrStatus && FGPTASAuditStatus.isFinished(ragStatus)
                || FGPTASAuditStatus.SUCCESS == ragStatus && OcrStatus.isFinished(ocrStatus, ocrError);

        // enableRisk runs first and short-circuits, so riskStatus is only reached with a non-empty
        // riskentry and never sees a null collection.
        return isFinished && enableRisk(obj) && riskStatus(obj) == null;
    }
}

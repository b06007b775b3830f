/*
 * Runs tamper detection for each entry of a modal pre-processing record in three passes. The first
 * pass polls without waiting and settles entries that are already finished. The second pass starts
 * detection tasks for entries that have not been detected yet. The third pass polls again,
 * sleeping five seconds first if any entry is still detecting. Entry state is kept in the fields
 * tamperdetectionstatus, tampertaskid, tamperresult_tag and auditelementresult_tag. A finished
 * check adds tamper_result and tamper_description to the stored audit element JSON. Every change
 * is persisted through saveRequiresNew, and the returned record replaces the working copy.
 */
package kd.fi.fgptas.business.audit.tamper;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.fgptas.business.audit.AuditElementStatus;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.idi.util.ParameterConfig;
import kd.fi.fgptas.business.audit.pojo.AuditElementErrorInfo;
import kd.fi.fgptas.business.enums.ErrorStep;
import kd.fi.fgptas.business.enums.ErrorType;

public class TamperDetectionHelper {

    private static final Log log = LogFactory.getLog(TamperDetectionHelper.class);

    /**
     * The class holds only static helpers, so the private constructor blocks instantiation.
     */
    private TamperDetectionHelper(){
    }

    /**
     * @param modalPreResult 模态审核前处理流水
     * @return 更新后的模态审核前处理流水
     */
    public static DynamicObject handleTamperDetection(DynamicObject modalPreResult){
        // 首次不等待，直接查询一次
        modalPreResult = pollTamperDetectionResults(modalPreResult, 0);

        // 对尚未发起检测的文件发起检测
        modalPreResult = triggerTamperDetection(modalPreResult);
        // 有检测中的文件时等待5秒后再次查询
        modalPreResult = pollTamperDetectionResults(modalPreResult, 5);

        // Callers must keep this returned record, because each save swaps in a new instance. After
        // the single five-second wait, entries whose task is still processing stay in DETECTING
        // and need a later call.
        return modalPreResult;
    }


    /**
     * @param modalPreResult 模态审核前处理流水
     * @param waitSeconds 检测中的文件等待一段时间后再查询
     */
    private static DynamicObject pollTamperDetectionResults(DynamicObject modalPreResult, int waitSeconds) {
        // Entries are changed in place, and hasChanged gates one save at the end of the pass.
        DynamicObjectCollection entryEntity = modalPreResult.getDynamicObjectCollection("entryentity");

        // 判断是否需要等待
        boolean hasDetecting = entryEntity.stream().anyMatch(item -> TamperDetectionStatus.isDetecting(item.getString("tamperdetectionstatus")));

        // 首次查询不等待
        if(waitSeconds > 0 && hasDetecting){
            try {
                // The sleep happens once for the whole pass, not once per entry. An interrupt is
                // only logged, so polling goes on without the full wait.
                Thread.sleep(waitSeconds * 1000L);
            } catch (Exception e) {
                log.error(e);
            }
        }

        // 结果是否有修改的标记
        boolean hasChanged = false;

        // Only two kinds of entry are handled: SUCCESS entries whose audit element also succeeded,
        // and DETECTING entries. FAILED, NOT_ENABLED and blank entries are left for
        // triggerTamperDetection.
        for(DynamicObject entry : entryEntity){
            String tamperStatus = entry.getString("tamperdetectionstatus");
            String auditElementStatus = entry.getString("auditelementstatus");

            // A succeeded entry is rebuilt from its stored response on every poll, so it always
            // marks the record as changed.
            if(TamperDetectionStatus.SUCCESS.getStatus().equals(tamperStatus)
                    && AuditElementStatus.SUCCESS.getStatus().equals(auditElementStatus)){
                // 检测状态与审核要素状态均为成功，直接恢复审核要素结果和篡改检测结果（追加篡改结果）
                JSONObject auditElement = null;
                try{
                    // If the stored JSON is missing or cannot be parsed, an empty object is used
                    // instead, so the tamper conclusion can still be attached.
                    auditElement = JSONObject.parseObject(entry.getString("auditelementresult_tag"));
                } catch (Exception e){
                    log.warn("解析暂存审核要素结果异常，将创建新的JSON对象", e);
                }
                if(auditElement == null){
                    auditElement = new JSONObject();
                }
                // tamperresult_tag holds the full earlier query response, so it has the
                // data.conclusion shape that the restore step reads.
                restoreAuditElementAndAppendConclusion(entry, auditElement, JSONObject.parseObject(entry.getString("tamperresult_tag")));

                hasChanged = true;

            } else if (TamperDetectionStatus.isDetecting(tamperStatus)){
                // The task id was written by triggerTamperDetection when the task was started.
                String tamperTaskId = entry.getString("tampertaskid");
                try {
                    // Both a non-zero errorCode and any failure of the call come back as
                    // KDException and are handled in the catch below.
                    JSONObject response = queryTamperDetectionResult(tamperTaskId);

                    JSONObject data = response.getJSONObject("data");
                    String status = data.getString("status");
                    // Any other status, such as PROCESSING, leaves the entry in DETECTING without
                    // setting hasChanged, so a later poll asks again.
                    if("FINISHED".equals(status)){
                        // 查询成功，更新篡改检测状态为成功，更新审核要素结果和篡改检测结果（追加篡改结果）
                        JSONObject auditElement = null;
                        try{
                            auditElement = JSONObject.parseObject(entry.getString("auditelementresult_tag"));
                        } catch (Exception e){
                            log.warn("解析暂存审核要素结果异常，将创建新的JSON对象", e);
                        }
                        if(auditElement == null){
                            auditElement = new JSONObject();
                        }
                        restoreAuditElementAndAppendConclusion(entry, auditElement, response);

                        hasChanged = true;

                    } else if("FAILED".equals(status)){
                        // 篡改任务失败
                        String errorMessage = data.getString("errorMessage");
                        log.error("篡改检测任务失败，tamperTaskId=" + tamperTaskId + "，errorMessage=" + errorMessage);

                        // A failed task stores the CALL_FAILED error info with the raw response as
                        // its details.
                        entry.set("tamperdetectionstatus", TamperDetectionStatus.FAILED.getStatus());
                        AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(ErrorStep.CVP,
                                ErrorType.CVP, PreProcessError.TAMPER_DETECTION_CALL_FAILED, response.toJSONString());
                        entry.set("tamperresult_tag", SerializationUtils.toJsonString(errorInfo));

                        hasChanged = true;
                    }

                } catch (KDException e) {
                    // 调用服务异常，更新篡改检测状态为失败，记录异常信息
                    log.error("查询篡改检测结果异常，tamperTaskId=" + tamperTaskId, e);
                    // A failure of the query call itself stores CALL_EXCEPTION with the stack
                    // trace as its details.
                    entry.set("tamperdetectionstatus", TamperDetectionStatus.FAILED.getStatus());
                    AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(ErrorStep.CVP,
                            ErrorType.CVP, PreProcessError.TAMPER_DETECTION_CALL_EXCEPTION, Arrays.toString(e.getStackTrace()));
                    entry.set("tamperresult_tag", SerializationUtils.toJsonString(errorInfo));

                    hasChanged = true;
                }

            }
        }

        // 保存结果
        if(hasChanged) {
            // Saving in a new transaction persists all changes from this pass in one call.
            modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult})[0];
        }

        return modalPreResult;
    }

    /**
     * 未发起检测则发起检测
     * @param modalPreResult 流水数据
     */
    private static DynamicObject triggerTamperDetection(DynamicObject modalPreResult) {
        DynamicObjectCollection entryEntity = modalPreResult.getDynamicObjectCollection("entryentity");
        for(DynamicObject entry : entryEntity){
            String auditEleStatus = entry.getString("auditelementstatus");
            // The empty branch skips entries whose status is blank and whose audit element did not
            // succeed. Every other entry, including FAILED and NOT_ENABLED ones, goes on to the
            // checks below.
            if(StringUtils.isEmpty(entry.getString("tamperdetectionstatus").trim())
                    && !AuditElementStatus.SUCCESS.getStatus().equals(auditEleStatus)){
                // 篡改检测字段为空且审核要素未成功，不发起检测
            }
            else {
                String tamperStatus = entry.getString("tamperdetectionstatus");
                // Only DETECTING and SUCCESS are skipped. A FAILED entry is started again, and a
                // NOT_ENABLED entry has its template switch read again.
                if(TamperDetectionStatus.DETECTING.getStatus().equals(tamperStatus)
                        || TamperDetectionStatus.SUCCESS.getStatus().equals(tamperStatus)){
                    // 已发起检测任务或已检测成功则不处理
                    continue;
                }

                // 获取附件模版开关‘支付记录篡改检测’
                boolean isTamperDetection = entry.getBoolean("attachtemplate.payrecorddetect");
                log.info("附件模板{}的支付记录篡改检测开关{}", entry.getString("attachtemplate.number"), isTamperDetection);

                // When the template switch is off, the entry is marked NOT_ENABLED and saved at
                // once, so each such entry gets its own save.
                if(!isTamperDetection){
                    entry.set("tamperdetectionstatus", TamperDetectionStatus.NOT_ENABLED.getStatus());
                    modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult})[0];
                }
                else{
                    // errorInfo is only written out on failure, and by then its code, message and
                    // details have been replaced with values from the exception.
                    AuditElementErrorInfo errorInfo = new AuditElementErrorInfo(ErrorStep.CVP,
                            ErrorType.CVP, PreProcessError.TAMPER_DETECTING, "");

                    try{
                        // The attachment's relative path is the only input the detection service
                        // receives.
                        String attachPath =  entry.getString("relativepath");
                        // 发起篡改检测
                        String taskId = callTamperDetectionService(attachPath);
                        // 记录 taskId
                        entry.set("tampertaskid", taskId);
                        // DETECTING is set only after a task id has been returned, so the poll
                        // never queries an entry that has no task id.
                        entry.set("tamperdetectionstatus", TamperDetectionStatus.DETECTING.getStatus());
                    } catch (KDException e) {
                        // 发起篡改检测异常
                        String errCode = e.getErrorCode().getCode();
                        errorInfo.setErrorCode(errCode);
                        errorInfo.setErrorMsg(PreProcessError.getByErrCode(errCode).getErrMsg());
                        errorInfo.setDetails(e.getMessage());
                        entry.set("tamperdetectionstatus", TamperDetectionStatus.FAILED.getStatus());
                        entry.set("tamperresult_tag", SerializationUtils.toJsonString(errorInfo));
                    }

                    // 保存检测状态
                    modalPreResult = FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult})[0];
                }
            }
        }

        return modalPreResult;
    }

    /**
     * The status is set to SUCCESS even when data or conclusion is missing; in that case the audit
     * element is written back without tamper fields. For example, a conclusion of label
     * "suspected" and summary "may be tamper" adds tamper_result "suspected" and
     * tamper_description "may be tamper".
     */
    private static void restoreAuditElementAndAppendConclusion(DynamicObject entry, JSONObject auditElement, JSONObject response) {
        entry.set("tamperdetectionstatus", TamperDetectionStatus.SUCCESS.getStatus());

        JSONObject data = response.getJSONObject("data");
        JSONObject conclusion = data != null ? data.getJSONObject("conclusion") : null;

        if(conclusion != null){
            auditElement.put("tamper_result", conclusion.getString("label"));
            auditElement.put("tamper_description", conclusion.getString("summary"));
        }

        entry.set("auditelementresult_tag", auditElement.toJSONString());
        // The whole response is kept so that a later poll can restore the conclusion from it.
        entry.set("tamperresult_tag", response.toJSONString());
    }

    /**
     * 篡改检测
     * @param attachPath 文件相对路径
     * @return 任务ID
     */
    private static String callTamperDetectionService(String attachPath) {
        // The scene is always "auto"; only the path varies between calls.
        String scene = "auto";

        // 调用服务前记录日志
        log.info("调用篡改检测服务，参数：attachPath=" + attachPath + "，scene=" + scene);

        try {
            // The service is expected to return a JSON string that carries errorCode and
            // data.taskId.
            String resultStr = (String)DispatchServiceHelper.invokeBizService("ai", "cvp",
                    "OcrService", "createTamperDetectTask", new Object[]{attachPath, scene});
            // 调用服务后记录日志
            log.info("调用篡改检测服务，结果：" + resultStr);

            JSONObject result = JSONObject.parseObject(resultStr);
            // getIntValue gives 0 when errorCode is absent, so a response without that field
            // counts as success.
            int errorCode = result.getIntValue("errorCode");
            if(errorCode != 0){
                throw new KDException(new ErrorCode(PreProcessError.TAMPER_DETECTION_CALL_FAILED.getErrCode(), resultStr));
            } else {
                JSONObject data = result.getJSONObject("data");
                return data.getString("taskId");
            }

        } catch (Throwable e) {
            // catch Throwable also catches the KDException thrown above, and this check passes it
            // through with its own code. Everything else, including a missing data object, is
            // wrapped as CALL_EXCEPTION with the stack trace as the message.
            if(e instanceof KDException && ((KDException) e).getErrorCode().getCode().equals(PreProcessError.TAMPER_DETECTION_CALL_FAILED.getErrCode())){
                throw e;
            }

            throw new KDException(new ErrorCode(PreProcessError.TAMPER_DETECTION_CALL_EXCEPTION.getErrCode(), Arrays.toString(e.getStackTrace())));
        }
    }

    /**
     * 查询篡改检测结果
     * @param taskId 查询ID
     * @return 查询的json响应对象
     */
    private static JSONObject queryTamperDetectionResult(String taskId) {
        try{
            // 调用服务前记录日志
            log.info("查询篡改检测结果，参数：taskId=" + taskId);

            // The task id is sent to the queryTamperDetectResult operation of OcrService.
            String resultStr = (String)DispatchServiceHelper.invokeBizService("ai", "cvp",
                    "OcrService", "queryTamperDetectResult", new Object[]{taskId});

            // 调用服务后记录日志
            log.info("查询篡改检测结果，结果：" + resultStr);

            JSONObject result = JSONObject.parseObject(resultStr);
            int errorCode = result.getIntValue("errorCode");
            if(errorCode != 0){
                throw new KDException(new ErrorCode(PreProcessError.TAMPER_DETECTION_CALL_FAILED.getErrCode(), resultStr));
            }

            // The full response is returned so that the caller can read data.status,
            // data.errorMessage and data.conclusion.
            return result;

        } catch (Throwable e) {
            // Unlike the create call, any KDException passes through unchanged here, including one
            // raised by the dispatch call itself.
            if(e instanceof KDException){
                throw e;
            } else {
                throw new KDException(new ErrorCode(PreProcessError.TAMPER_DETECTION_CALL_EXCEPTION.getErrCode(), Arrays.toString(e.getStackTrace())));
            }
        }
    }

    /**
     * 模拟篡改检测
     * @param taskId 任务ID
     * @return 任务结果
     */
    private static JSONObject mockTamperDetectionResult(String taskId) {
        // Builds a response shaped like a query result, with the parameter value choosing the
        // outcome. "0" gives clean, "1" gives suspected, "2" gives tampered, "10" gives FAILED
        // with an errorMessage, and "20" gives PROCESSING. Any other value leaves FINISHED with an
        // empty conclusion.
        String preAuditTempResourceReleaseId = ParameterConfig.getParameterValue("preAuditTempResourceReleaseId");
        JSONObject response = new JSONObject();
        JSONObject data = new JSONObject();
        response.put("errCode", 0);
        response.put("data", data);

        data.put("status", "FINISHED");
        JSONObject conclusion = new JSONObject();
        data.put("conclusion", conclusion);
        if("0".equals(preAuditTempResourceReleaseId)){
            conclusion.put("label","clean");
            conclusion.put("summary", "not tamper");
        }
        else if("1".equals(preAuditTempResourceReleaseId)) {
            conclusion.put("label", "suspected");
            conclusion.put("summary", "may be tamper");
        }
        else if("2".equals(preAuditTempResourceReleaseId)) {
            conclusion.put("label", "tampered");
            conclusion.put("summary", "100% tamper");
        }
        else if("10".equals(preAuditTempResourceReleaseId)) {
            data.put("status", "FAILED");
            data.put("errorMessage", "this is errorMessage");
        }
        else if("20".equals(preAuditTempResourceReleaseId)) {
            data.put("status", "PROCESSING");
        }

        return response;
    }

}

/*
 * Runs attachment pre-processing for one bill and assembles its stored outcome for callers that
 * display it. preAudit loads or creates the bill's "fgptas_modal_pre_new" record, fetches the
 * attachments, and hands them to audit strategies that receive this helper and read the
 * attachments and the record back through its getters. The result is then reloaded, its extracted
 * elements are formatted against their attachment templates, and a header status is derived from
 * the entry rows and saved. A snapshot of the entry states taken before processing decides whether
 * the execution time is refreshed. getPreProcessResult is a separate static path that turns a
 * saved record into the map served to the interface.
 */
package kd.fi.fgptas.business.audit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SessionManager;
import kd.fi.fgptas.business.audit.attachtemplate.AttachTemplateHelper;
import kd.fi.fgptas.business.audit.attachtemplate.DateParser;
import kd.fi.fgptas.business.audit.attachtemplate.TimeParser;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.business.audit.helper.AttachmentFetchHelper;
import kd.fi.fgptas.business.audit.idi.util.ParameterConfig;
import kd.fi.fgptas.business.audit.pojo.AuditElementErrorInfo;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.fi.fgptas.business.audit.strategy.AbsBillAudit;
import kd.fi.fgptas.business.audit.strategy.BillAuditFactory;
import kd.fi.fgptas.business.audit.strategy.CvpBillAudit;
import kd.fi.fgptas.business.audit.strategy.impl.AttachmentHandler;
import kd.fi.fgptas.business.audit.strategy.impl.BillAuditHandlerTest;
import kd.fi.fgptas.business.enums.ModalPreStatus;
import kd.fi.fgptas.common.enums.AuditElementFieldType;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentType;
import kd.sdk.fi.fgptas.extpoint.attachment.IAttachmentHandler;
import kd.sdk.fi.fgptas.extpoint.attachment.IBillAuditHandler;
import kd.sdk.fi.fgptas.extpoint.attachment.PictureAnalysisStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 附件预处理帮助类
 */
public class BillAttachPreProcessHelper {

    private static final Log log = LogFactory.getLog(BillAttachPreProcessHelper.class);

    /**
     * 按附件类型分组的附件信息
     */
    private Map<String, List<Map<String, Object>>> attachmentInfoMap;
    /**
     * Every fetched attachment, kept unfiltered on the non-CVP path; returned by
     * getAttachInfosByType when the type is null.
     */
    private List<Map<String, Object>> attachmentInfoList;

    /**
     * 入参
     */
    private final BillAuditHelperParam parameter;
    /**
     * 多模态预处理结果
     */
    private DynamicObject modalPreResult;

    /**
     * Becomes true only when setModalResultStatus refreshes "executetime", either because no
     * snapshot was taken or because hasSubstantialChange found a difference; exposed through
     * isHasChange.
     */
    private boolean hasChange = false;

    /**
     * Extension point for classifying attachments, with AttachmentHandler as the default
     * implementation; splitAttachment uses only the first type it returns.
     */
    private final PluginProxy<IAttachmentHandler> attachmentHandlerPluginProxy;

    // 多模态预处理附件状态分录快照
    private Map<String, String> entryStateSnapshot;

    /**
     * 多模态预处理帮助类构造方法
     * @param param 多模态预处理帮助类入参
     */
    public BillAttachPreProcessHelper(final BillAuditHelperParam param) {
        // A helper without its parameter cannot load anything, so construction fails at once
        // instead of failing later in preAudit.
        if (param == null) {
            throw new KDException(AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply("constructor parameter is null"));
        }
        this.parameter = param;
        this.attachmentHandlerPluginProxy = PluginProxy.create(
                new AttachmentHandler(),
                IAttachmentHandler.class,
                "kd.sdk.fi.fgptas.extpoint.attachment.IAttachmentHandler"
        );

        // A trace id passed in by the caller replaces the current request's id, so log lines from
        // this run can be matched to the caller's request; the log line records whether the
        // replacement actually took effect.
        String traceId = parameter.getTraceId();
        if (StringUtils.isNotBlank(traceId)) {
            RequestContext.get().setTraceId(traceId);
            log.info(String.format("traceId in params:%s, modify result: %s",
                    traceId,
                    StringUtils.equals(traceId, RequestContext.get().getTraceId()) ? "success" : "failed"));
        }
    }

    public BillAuditHelperParam getParameter() {
        return parameter;
    }

    /**
     * 多模态预处理入口
     */
    public List<BillAuditResult> preAudit() {
        // The steps below must run in this order: the record must exist before it is snapshotted,
        // the snapshot must precede processing, and formatting and status setting must act on the
        // record reloaded after processing.
        log.info("开始附件预处理, param = " + parameter);
        // 多模态预处理结果
        List<BillAuditResult> resultList = new ArrayList<>(2);

        // 加载多模态预处理结果
        loadModalPreResult();

        // 手动重试时，将预处理结果状态修改成处理中
        boolean manualRetry = getParameter().isManualRetry();
        // A manual retry marks the record as in progress and saves it in its own transaction, so
        // getPreProcessResult reports it as in progress while processing runs.
        if (manualRetry) {
            modalPreResult.set("status", ModalPreStatus.DOING.getStatus());
            modalPreResult = FGPTASAuditHelper.saveRequiresNew(modalPreResult)[0];
        }
        // 获取附件更新前的多模态预处理结果条件
        if (!PreProcessRetryScope.ALL.getScope().equals(getParameter().getRetryScope())) {
            // With retry scope ALL no snapshot is taken, so entryStateSnapshot stays null and
            // setModalResultStatus always refreshes the execution time; other scopes refresh it
            // only on a substantial change.
            snapshotEntryState();
        }
        // 获取附件
        this.attachmentInfoList = AttachmentFetchHelper.fetchAttachments(parameter);

        // 获取OCR系统
        String ocrSystem = ParameterConfig.getParameterValue("ocr_system");
        boolean isCvp = "CVP".equals(ocrSystem);

        // On the CVP path only attachmentInfoList is set and zip attachments are dropped from it;
        // attachmentInfoMap is not built here.
        if (isCvp) {
            attachmentInfoList = attachmentInfoList.stream().filter(attach -> !"zip".equalsIgnoreCase((String) attach.get("type"))).collect(Collectors.toList());
            // OCR为CVP,使用CVP的多模态处理
            CvpBillAudit cvpBillAudit = new CvpBillAudit(this);
            BillAuditResult auditResult = cvpBillAudit.processMultiModal();
            resultList.add(auditResult);
        } else {
            // 非CVP的OCR,按附件类型分别处理
            // 附件分类,并将附件信息列表转换为Map
            splitAttachment(attachmentInfoList);
            // 获取附件分类处理方法
            for (Map.Entry<String, List<Map<String, Object>>> entry : attachmentInfoMap.entrySet()) {
                // 附件类型
                String type = entry.getKey();
                // 抽象单据审核
                AbsBillAudit absBillAudit = BillAuditFactory.newBillAudit(type);
                // Each strategy gets this helper so that it can read its attachments by type and
                // the current record through the getters.
                absBillAudit.setBillAttachPreProcessHelper(this);
                BillAuditResult singleResult = absBillAudit.processMultiModal();
                resultList.add(singleResult);
            }
        }

        // Reloads the record from storage, replacing the copy held since the start, so that
        // formatting and status setting act on the stored state after processing.
        loadModalPreResult();
        // 美化审核要素内容
        formatAuditElement();

        // 设置结果状态并保存
        setModalResultStatus();

        // After the result is saved, any registered IBillAuditHandler is notified with the bill
        // identity and the record id; BillAuditHandlerTest serves as the default implementation.
        PluginProxy<IBillAuditHandler> pluginProxy = PluginProxy.create(
                new BillAuditHandlerTest(),
                IBillAuditHandler.class,
                "kd.sdk.fi.fgptas.extpoint.attachment.IBillAuditHandler"
        );

        pluginProxy.callReplace(p -> {
            p.afterExecuteBillAudit(parameter.isForceAll(), parameter.getEntityId(),
                    parameter.getEntityNumber(), modalPreResult.getLong("id"));
            return null;
        });
        // Holds one result on the CVP path and, on the other path, one result per attachment type,
        // so always two.
        return resultList;

    }

    /**
     * 设置最终结果状态
     */
    private void setModalResultStatus() {
        // The header is FAILED as soon as one entry row fails, otherwise SUCCESS; an empty entry
        // collection therefore gives SUCCESS.
        if (modalPreResult == null) {
            return;
        }
        // 获取附件分录
        DynamicObjectCollection entryEntity = modalPreResult.getDynamicObjectCollection("entryentity");
        log.info("设置预处理表头状态，目标分录行数目：" + entryEntity.size());
        // 根据获取附件分录的状态设置多模态预处理结果的状态
        ModalPreStatus status = ModalPreStatus.SUCCESS;
        for (DynamicObject dynamicObject : entryEntity) {
            String entryStatus = dynamicObject.getString("auditelementstatus");
            String ocrStatus = dynamicObject.getString("ocrstatus");
            String ragStatus = dynamicObject.getString("runtimestatus");
            String type = dynamicObject.getString("attachtype");
            String kmId = dynamicObject.getString("kmid");
            // 图片附件OCR失败，或文本附件的运行状态不为成功
            boolean ocrError = "2".equals(type) && PictureAnalysisStatus.ERROR.getValue().equals(ocrStatus);
            // Type "1" is text and "2" is a picture, matching the keys set in splitAttachment. A
            // text row counts as failed when its run status is not "S", except when kmid is "0"; a
            // picture row fails only on an OCR error status.
            boolean ragError = "1".equals(type) && !"0".equals(kmId) && !"S".equals(ragStatus);
            if (ocrError || ragError || AuditElementStatus.FAILED.getStatus().equals(entryStatus) ||
                    AuditElementStatus.NULL.getStatus().equals(entryStatus)) {
                status = ModalPreStatus.FAILED;
                break;
            }
            // An empty or blank element status is also treated as a failure, so rows that were
            // never processed keep the header from reaching SUCCESS.
            if (StringUtils.isBlank(entryStatus)) {
                status = ModalPreStatus.FAILED;
                break;
            }
        }
        // Status alone does not decide whether the execution time moves; it changes only when no
        // snapshot exists or the entry states changed in a way hasSubstantialChange counts.
        if (entryStateSnapshot == null) {
            modalPreResult.set("executetime", new Date());
            hasChange = true;
        } else if (hasSubstantialChange(entryStateSnapshot, buildCurrentEntryStateMap())) {
            modalPreResult.set("executetime", new Date());
            hasChange = true;
        }
        log.info("设置预处理表头状态，状态名称：" + status);
        modalPreResult.set("status", status.getStatus());
        // Saved in its own transaction, and the saved object replaces the held one so that later
        // getters see the stored version.
        modalPreResult = FGPTASAuditHelper.saveRequiresNew(modalPreResult)[0];
    }

    /**
     * 按附件类型拆分附件信息
     * @param attachInfoList 附件信息列表
     */
    private void splitAttachment(List<Map<String, Object>> attachInfoList) {
        // Both keys are always put, even with empty lists, so preAudit creates one strategy for
        // text and one for pictures on every non-CVP run.
        attachmentInfoMap = new HashMap<>(2);
        List<Map<String, Object>> textAttachInfos = new ArrayList<>(8);
        List<Map<String, Object>> imageAttachInfos = new ArrayList<>(8);

        for (Map<String, Object> attachInfo : attachInfoList) {
            List<AttachmentType> attachmentTypes =
                    attachmentHandlerPluginProxy.callReplaceIfPresent(p -> p.clarifyAttachmentType(attachInfo));

            // Attachments for which no type is returned are left out of both groups, and any type
            // other than PICTURE or TEXT is dropped too.
            if (attachmentTypes == null || attachmentTypes.isEmpty()) {
                continue;
            }

            AttachmentType attachmentType = attachmentTypes.get(0);

            if (attachmentType == AttachmentType.PICTURE) {
                imageAttachInfos.add(attachInfo);
            } else if (attachmentType == AttachmentType.TEXT) {
                textAttachInfos.add(attachInfo);
            }
        }

        attachmentInfoMap.put("1", textAttachInfos);
        attachmentInfoMap.put("2", imageAttachInfos);
    }

    /**
     * 加载多模态预处理结果
     */
    private void loadModalPreResult() {
        // 如果加载不到多模态预处理结果实体,组装一个
        modalPreResult = BusinessDataServiceHelper.loadSingle(
                "fgptas_modal_pre_new",
                new QFilter[]{new QFilter("billid", "=", parameter.getEntityId())}
        );
        // Loading by bill id expects at most one record per bill; when none exists, a new one is
        // created in progress, filled with bill id, entity and bill number, and saved at once so
        // that later steps always have a persisted record.
        if (modalPreResult == null) {
            modalPreResult = BusinessDataServiceHelper.newDynamicObject("fgptas_modal_pre_new");
            modalPreResult.set("billid", parameter.getEntityId());
            modalPreResult.set("entityobject", parameter.getEntityNumber());
            modalPreResult.set("status", ModalPreStatus.DOING.getStatus());
            String billNo = "";
            DynamicObject billDataEntity = BusinessDataServiceHelper.loadSingle(parameter.getEntityId(), parameter.getEntityNumber());
            // The bill number is read from "billno" and, if that read throws, from "number"; if
            // both throw, the empty string is stored and only a log line records it.
            try {
                billNo = billDataEntity.getString("billno");
            } catch (Exception e) {
                try {
                    billNo = billDataEntity.getString("number");
                } catch (Exception e1) {
                    log.info("实体中未找到billno,number字段，单据编号赋值失败");
                }
            }
            modalPreResult.set("billno",billNo);
            modalPreResult = FGPTASAuditHelper.saveRequiresNew(modalPreResult)[0];
         }
    }

    /**
     * Records each entry row before processing, keyed as "source_uniqueid" with the value
     * "elementStatus|sealOcrStatus|tamperStatus", for example "1|0|0"; the same format must be
     * kept in buildCurrentEntryStateMap or every row would compare as changed.
     */
    private void snapshotEntryState() {
        entryStateSnapshot = new HashMap<>();
        DynamicObjectCollection entry = modalPreResult.getDynamicObjectCollection("entryentity");
        for (DynamicObject e : entry) {
            String key = e.getString("source") + "_" + e.getString("uniqueid");
            String status = e.getString("auditelementstatus") + "|" +
                    e.getString("sealocrstatus") + "|" +
                    e.getString("tamperdetectionstatus");
            entryStateSnapshot.put(key, status);
        }
    }

    /**
     * Builds the post-processing counterpart of snapshotEntryState from the record currently held,
     * with identical key and value formats so the two maps can be compared.
     */
    private Map<String, String> buildCurrentEntryStateMap() {
        Map<String, String> currentState = new HashMap<>();
        DynamicObjectCollection entry = modalPreResult.getDynamicObjectCollection("entryentity");
        for (DynamicObject e : entry) {
            String key = e.getString("source") + "_" + e.getString("uniqueid");
            String status = e.getString("auditelementstatus") + "|" +
                    e.getString("sealocrstatus") + "|" +
                    e.getString("tamperdetectionstatus");
            currentState.put(key, status);
        }
        return currentState;
    }

    /**
     * 判断是否有实质性变化
     * 1. 始终有变化的情况：
     *  - 存在新增或删除行
     *  - 审核要素状态不一致
     * 2. 条件性变化的情况：
     *  - 印章OCR状态：上次不为1且本次为1时才算有变化
     *  - 防篡改状态：上次不为1且本次为1时才算有变化
     */
    private static boolean hasSubstantialChange(
            Map<String, String> snapshot,
            Map<String, String> current) {

        // 第一步：检查行增删
        for (String key : snapshot.keySet()) {
            // A row present on only one side counts as a change; doing this first ensures that
            // current.get below never returns null for a snapshot key.
            if (!current.containsKey(key)) {
                return true;
            }
        }
        for (String key : current.keySet()) {
            if (!snapshot.containsKey(key)) {
                return true;
            }
        }
        // 第二步：检查每行的状态变化
        for (Map.Entry<String, String> entry : snapshot.entrySet()) {
            // With the split limit of -1, empty trailing parts are kept, so each value yields
            // three parts even when its later statuses are empty. Example: snapshot "1|0|0" to
            // current "1|1|0" counts as a change, but "1|1|0" to "1|0|0" does not, because only a
            // move to "1" counts for the seal and tamper parts.
            String snapshotValue = entry.getValue();
            String currentValue = current.get(entry.getKey());
            if (Objects.equals(snapshotValue, currentValue)) {
                continue;
            }
            // 状态有变化，解析具体变化
            String[] snapshotParts = snapshotValue.split("\\|", -1);
            String[] currentParts = currentValue.split("\\|", -1);
            // 审核要素状态变化（始终有变化）
            if (!Objects.equals(snapshotParts[0], currentParts[0])) {
                return true;
            }
            // 印章OCR状态变为1才算有变化
            if (!"1".equals(snapshotParts[1]) && "1".equals(currentParts[1])) {
                return true;
            }
            // 防篡改状态变为1才算有变化
            if (!"1".equals(snapshotParts[2]) && "1".equals(currentParts[2])) {
                return true;
            }
        }
        // 所有行都没有实质性变化
        return false;
    }

    /**
     * 获取指定类型的附件信息
     * @param type 附件类型
     * @return 附件信息列表，附件类型为null时，获取全部附件信息
     */
    public List<Map<String, Object>> getAttachInfosByType(String type) {
        // Strategies pass null for the full list, or "1" for text and "2" for picture attachments
        // as grouped by splitAttachment.
        if (type == null) {
            return attachmentInfoList;
        }
        return attachmentInfoMap.get(type);
    }

    /**
     * 获取多模态预处理结果
     */
    public DynamicObject getModalPreResult() {
        return modalPreResult;
    }

    public boolean isHasChange() {
        return hasChange;
    }

    /**
     * 组装预处理结果的接口数据
     * @param billId 单据id
     */
    public static Map<String, Object> getPreProcessResult(Long billId) {
        // Builds one of four answers: no record, record still in progress, record with entries, or
        // record without entries. Each sets canViewAuditElement, viewAuditElementTips,
        // decisionTips, noAttachment and needExecuteDecision; only the entry case adds "data".
        Map<String, Object> resultMap = new HashMap<>(4);
        QFilter billIdFilter = new QFilter("billid", "=", billId);
        DynamicObject modalPreResult = BusinessDataServiceHelper.loadSingle(
                "fgptas_modal_pre_new",
                new QFilter[]{billIdFilter}
        );
        if (modalPreResult == null) {
            resultMap.put("canViewAuditElement", true);
            resultMap.put("viewAuditElementTips", ResManager.loadKDString(
                    "无附件预处理结果的原因可能是：" + "\n" +
                    "1、没有打开业务单据中的参数“附件审核多模态预处理”且未在单据操作绑定“附件审核多模态预处理”服务；" + "\n" +
                    "2、不符合附件预处理条件；" + "\n" +
                    "若是异构系统调用，还可能是没有调用预处理接口。", "BillAttachPreProcessHelper_0", "fi-fgptas-business"));
            resultMap.put("decisionTips", PreProcessError.NO_PRE_PROCESS_RESULT.getErrMsg());
            resultMap.put("noAttachment", false);
            resultMap.put("needExecuteDecision", false);
            return resultMap;
        }
        String preProcessStatus = modalPreResult.getString("status");
        // While processing is in progress, neither viewing elements nor running a decision is
        // offered, and the caller is told to retry.
        if (ModalPreStatus.DOING.getStatus().equals(preProcessStatus)) {
            resultMap.put("canViewAuditElement", false);
            resultMap.put("viewAuditElementTips", PreProcessError.PRE_PROCESS_DOING_PLEASE_RETRY.getErrMsg());
            resultMap.put("noAttachment", false);
            resultMap.put("needExecuteDecision", false);
            resultMap.put("decisionTips", PreProcessError.PRE_PROCESS_DOING_PLEASE_RETRY.getErrMsg());
            return resultMap;
        }
        // 获取附件分录
        DynamicObjectCollection attachEntry = modalPreResult.getDynamicObjectCollection("entryentity");
        if (attachEntry != null && !attachEntry.isEmpty()) {

            // The decision tip defaults to the generic parser error when any row failed, and is
            // replaced by the first failed row's own message only when its stored result parses as
            // AuditElementErrorInfo with non-zero error type and step.
            boolean hasError = attachEntry.stream()
                    .anyMatch(entry -> AuditElementStatus.isFailed(entry.getString("auditelementstatus")));

            // 存在失败，获取第一个失败的审核要素
            String defaultDecisionTips = "";
            if (hasError) {
                defaultDecisionTips = PreProcessError.AI_PARSER_EXCEPTION.getErrMsg();
                Optional<DynamicObject> firstFailed = attachEntry.stream()
                        .filter(entry -> AuditElementStatus.isFailed(entry.getString("auditelementstatus")))
                        .findFirst();
                if (firstFailed.isPresent()) {
                    String failedMessage = firstFailed.get().getString("auditelementresult_tag");
                    try {
                        AuditElementErrorInfo errorInfo = SerializationUtils.fromJsonString(failedMessage,
                                AuditElementErrorInfo.class);
                        if (errorInfo.getErrorType() != 0 && errorInfo.getErrorStep() != 0) {
                            defaultDecisionTips = errorInfo.getErrorMsg();
                        }
                    } catch (Exception e) {
                        // A stored result that does not parse as an error object leaves the
                        // generic tip in place instead of failing the whole response.
                        log.info("默认错误信息构建异常，错误信息为：" + failedMessage);
                    }
                }
            }

            List<Map<String, Object>> resultList = new ArrayList<>();
            for (DynamicObject entry : attachEntry) {
                Map<String, Object> attach = new HashMap<>();
                attach.put("attachType", entry.getString("attachtype"));
                attach.put("source", entry.getString("source"));
                String previewUrl = entry.getString("previewurl");
                // The session's CSRF token is appended as the "kd_cs_ticket" query parameter,
                // joined with "&" when the URL already has a query; for example "a/b?x=1" becomes
                // "a/b?x=1&kd_cs_ticket=…", and "a/b" becomes "a/b?kd_cs_ticket=…".
                if(StringUtils.isNotEmpty(previewUrl)){
                    String kdCsTicket = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
                    if(previewUrl.contains("?")){
                        previewUrl += "&" + "kd_cs_ticket=" + kdCsTicket;
                    }else{
                        previewUrl += "?" + "kd_cs_ticket=" + kdCsTicket;
                    }
                }
                attach.put("previewUrl", previewUrl);
                attach.put("uniqueId", entry.getString("uniqueid"));
                attach.put("attachName", entry.getString("attachname"));
                attach.put("ocrResult", entry.getString("ocrresult_tag"));
                attach.put("ocrStatus", entry.getString("ocrstatus"));
                // 获取附件模板
                DynamicObject attachTemplate = entry.getDynamicObject("attachtemplate");
                // A row without a template reports template id 0 and isExtract false.
                attach.put("attachTemplate", attachTemplate == null ? 0 : attachTemplate.getLong("id"));
                attach.put("auditElementResult", entry.getString("auditelementresult_tag"));
                attach.put("auditElementStatus", entry.getString("auditelementstatus"));
                attach.put("llmParticipateStatus", entry.getString("llmparticipatestatus"));
                attach.put("isExtract", attachTemplate != null && attachTemplate.getBoolean("isextract"));
                resultList.add(attach);
            }
            resultMap.put("canViewAuditElement", true);
            resultMap.put("viewAuditElementTips", "");
            resultMap.put("decisionTips", defaultDecisionTips);
            resultMap.put("noAttachment", false);
            // A decision is offered only when no row failed element extraction.
            resultMap.put("needExecuteDecision", !hasError);
            resultMap.put("data", resultList);
            return resultMap;
        }
        // Reached when the record exists but has no entries; here the decision is still executed
        // and noAttachment is true.
        resultMap.put("canViewAuditElement", true);
        resultMap.put("viewAuditElementTips", ResManager.loadKDString(
                "附件不存在的原因可能是：" + "\n" +
                "1、单据既没有附件也没有影像；" + "\n" +
                "2、参数preprocess_attach_scope指定区域不做预处理；" + "\n" +
                "若是异构系统调用，还可能是没有提供附件分录。", "BillAttachPreProcessHelper_1", "fi-fgptas-business"));
        resultMap.put("decisionTips", PreProcessError.NO_ATTACHMENT.getErrMsg());
        resultMap.put("noAttachment", true);
        resultMap.put("needExecuteDecision", true);
        return resultMap;
    }

    /**
     * Formats only rows whose element status is SUCCESS and that have a template; a row whose
     * formatting throws keeps its raw result and only gets a log line, so one bad row does not
     * stop the others. The record is saved afterwards even if nothing changed.
     */
    public void formatAuditElement() {
        if (modalPreResult == null) {
            return;
        }
        log.info("提取要素结束，开始按字段类型格式化");
        // 获取附件分录
        DynamicObjectCollection entryCollection = modalPreResult.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryCollection) {
            // 获取附件模板id
            DynamicObject attachTemplate = entry.getDynamicObject("attachtemplate");
            // 附件模板为空则不执行格式化
            if(attachTemplate == null){
                continue;
            }
            Long attachTemplateId = attachTemplate.getLong("id");

            // 获取附件名称
            String fileName = entry.getString("attachname");
            // 获取提取的审核要素
            String auditElementResult = entry.getString("auditelementresult_tag");
            // 获取审核要素状态
            String status = entry.getString("auditelementstatus");
            if (AuditElementStatus.SUCCESS.getStatus().equals(status)) {
                try {
                    // 格式化审核要素
                    String formatResult = formatAuditElement(auditElementResult, attachTemplateId);
                    // 设置格式化后的审核要素
                    entry.set("auditelementresult_tag", formatResult);
                } catch (Exception e) {
                    log.error(fileName + "的审核要素格式化异常：" + e.getMessage(), e);
                }
            }

        }
        modalPreResult = FGPTASAuditHelper.saveRequiresNew(modalPreResult)[0];
    }

    /**
     * Rewrites an extracted-element JSON string using the field types configured on the template.
     * The input is returned unchanged when template info is missing or when the JSON parses to
     * null or to an empty object. Header groups are formatted in place and keep any keys not named
     * by the template, while entry groups are rebuilt.
     */
    public static String formatAuditElement(String auditElementResult, Long attachTemplateId) {

        // 获取附件模板信息
        Map<Long, Map<String, Object>> attachTemplateAuditElementInfo =
                AttachTemplateHelper.getAttachTemplateAuditElementInfo(Collections.singletonList(attachTemplateId), false);

        if (attachTemplateAuditElementInfo == null || attachTemplateAuditElementInfo.isEmpty()) {
            return auditElementResult;
        }

        // 附件模板的审核要素信息
        Map<String, Object> auditElementMap = attachTemplateAuditElementInfo.get(attachTemplateId);
        if (auditElementMap == null) {
            return auditElementResult;
        }

        // 提取要素结果
        JSONObject auditElement = JSONObject.parseObject(auditElementResult);
        if (auditElement == null || auditElement.isEmpty()) {
            return auditElementResult;
        }
        // 基础信息分组列表
        List<Map<String, Object>> details = (List<Map<String, Object>>) auditElementMap.get("details");
        for (Map<String, Object> groupInfo : details) {
            // 明细折叠面板信息
            boolean isEntry = (boolean) groupInfo.get("isEntry");
            // 审核要素列表
            List<Map<String, Object>> auditElementList = (List<Map<String, Object>>) groupInfo.get("auditElementList");
            // An entry group holds an array under its groupNo. Each row is rebuilt with only the
            // template's element keys, so keys outside the template are dropped, and a missing or
            // empty array is stored as an empty array.
            if (isEntry) {
                // 组标识
                String groupNo = (String) groupInfo.get("groupNo");
                // 审核要素结果的数组
                JSONArray entryElement = auditElement.getJSONArray(groupNo);
                JSONArray formatArray = new JSONArray();
                if (entryElement != null && !entryElement.isEmpty()) {
                    for (int i = 0; i < entryElement.size(); i++) {
                        JSONObject elementResult = entryElement.getJSONObject(i);
                        JSONObject formatResult = new JSONObject();
                        for (Map<String, Object> element : auditElementList) {
                            String elementNo = (String) element.get("elementNo"); // 字段键
                            String elementName = (String) element.get("elementName"); // 字段名称
                            String fieldType = (String) element.get("fieldType"); // 字段格式
                            // 从审核要素结果集合中获取
                            String llmValue = elementResult.getString(elementNo);
                            // 格式化
                            Object formatValue = formatField(elementName, llmValue, fieldType);
                            formatResult.put(elementNo, formatValue);
                        }
                        formatArray.add(formatResult);
                    }
                }
                auditElement.put(groupNo, formatArray);
            } else {
                for (Map<String, Object> element : auditElementList) {
                    // 字段键
                    String elementNo = (String) element.get("elementNo");
                    // 字段名称
                    String elementName = (String) element.get("elementName");
                    // 字段格式
                    String fieldType = (String) element.get("fieldType");
                    // 从审核要素结果集合中获取实际字段值
                    String actualValue = auditElement.getString(elementNo);
                    // 格式化
                    Object formatValue = formatField(elementName, actualValue, fieldType);
                    // 按字段键存放格式化后的值
                    auditElement.put(elementNo, formatValue);
                }
            }
        }

        return auditElement.toJSONString();
    }

    /**
     * Returns "" when the value is null or merely repeats the field name. Amount, date, time and
     * number types are normalised, and any other type is returned unchanged.
     */
    private static Object formatField(String fieldName, String fieldValue, String fieldType) {
        log.info(String.format("字段%s的字段值%s，字段类型%s", fieldName, fieldValue, fieldType));
        if (!fieldName.equals(fieldValue) && fieldValue != null) {
            if (fieldType.equals(AuditElementFieldType.AMOUNT.getValue())) {
                // 金额类型
                try {
                    // Keeps only digits, ".", "K", "M" and "-". Example: "¥1,234.50" becomes
                    // "1234.50" and then "1234.50" through BigDecimal; "1.5K" becomes 1.5 × 1000 =
                    // "1500.0". A parse failure gives "".
                    String formattedAmount = fieldValue.replaceAll("[^\\d.KM-]", "").replace(",", "");
                    if (formattedAmount.contains("K")) {
                        formattedAmount = formattedAmount.replace("K", "");
                        formattedAmount = Double.parseDouble(formattedAmount) * 1000 + "";
                    } else if (formattedAmount.contains("M")) {
                        formattedAmount = formattedAmount.replace("M", "");
                        formattedAmount = Double.parseDouble(formattedAmount) * 1_000_000 + "";
                    }
                    // A value with no digits left, such as "N/A", is reduced to the empty string
                    // and returned as "" rather than passed to BigDecimal.
                    if (StringUtils.isEmpty(formattedAmount)) {
                        return "";
                    } else {
                        return new BigDecimal(formattedAmount).toPlainString();
                    }
                } catch (Exception e) {
                    log.error("金额字段格式化异常：" + e.getMessage(), e);
                    return "";
                }

            } else if (fieldType.equals(AuditElementFieldType.LONG_DATE.getValue())) {
                // 长日期
                return new DateParser().parser(fieldValue, fieldType);
            } else if (fieldType.equals(AuditElementFieldType.SHORT_DATE.getValue())) {
                // 短日期
                return new DateParser().parser(fieldValue, fieldType);
            } else if (fieldType.equals(AuditElementFieldType.TIME.getValue())) {
                // 时间
                try {
                    // Conversion failure yields "" instead of keeping the raw text, so unparsable
                    // times do not reach the stored result.
                    fieldValue = TimeParser.convertToHHmmss(fieldValue);
                } catch (Exception e) {
                    return "";
                }
            } else if (fieldType.equals(AuditElementFieldType.NUM.getValue())) {
                // 整数或数值类型
                try {
                    // Everything except digits and "." is removed and the remainder only has to
                    // parse as a double. For example, "12 pcs" becomes "12", while "" or "abc"
                    // fails to parse and returns "".
                    fieldValue = fieldValue.replaceAll("[^\\d.]", "");
                    Double.parseDouble(fieldValue);
                } catch (Exception e) {
                    return "";
                }
            }
            // For the time and number types this is the cleaned value assigned above; for other
            // types not handled here, it is the original text.
            return fieldValue;
        }
        return "";
    }
}

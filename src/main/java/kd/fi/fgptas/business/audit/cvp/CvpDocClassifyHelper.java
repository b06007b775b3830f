/*
 * Keeps document classifications in the visual recognition service ("ai"/"cvp"
 * OcrClassifierService) in step with attach templates, and decides which classification a bill may
 * use. syncDocClassify runs in a fixed order. It loads the existing sync records keyed by bill
 * number, then groups the attach templates by linked bill, with a general bucket for unlinked
 * templates. It then deletes remote classifications that are no longer needed and pushes all the
 * current ones. The same record map is changed by removeClassify and syncClassify and is saved
 * only at the end of syncClassify. The result map gathers per-bill outcomes from both steps.
 * getCvpDocClassifyByEntityNumber reads the saved records and the classifier status to pick a
 * bill-specific or general classification.
 */
package kd.fi.fgptas.business.audit.cvp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fgptas.business.audit.attachtemplate.AttachTemplateHelper;
import kd.fi.fgptas.business.audit.cvp.pojo.AttachTemplateBaseInfo;
import kd.fi.fgptas.business.audit.cvp.pojo.CvpClassify;
import kd.fi.fgptas.business.audit.cvp.pojo.CvpLlmConfig;
import kd.fi.fgptas.business.audit.cvp.pojo.SyncCvpResult;

/**
 * 视觉文档分类助手
 * <p>
 * 同步文档分类到视觉
 * 获取业务的文档分类
 */
public class CvpDocClassifyHelper {
    private static final Log log = LogFactory.getLog(CvpDocClassifyHelper.class);
    /**
     * 视觉文档分类业务对象编码
     */
    private static final String ENTITY_CVP_CLS_INFO = "cvp_cls_info";
    /**
     * 同步视觉记录单据编码
     */
    private static final String ENTITY_SYNC_CVP_RECORD = "fgptas_cvp_syncrecord";

    /**
     * 视觉文档分类
     */
    private static final String SYNC_CLASSIFY = "2";
    /**
     * 同步视觉
     */
    private static final String OPERATE_SYNC = "1";
    /**
     * 删除视觉
     */
    private static final String OPERATE_DELETE = "2";

    /**
     * 不关联单据的模板
     */
    public static final String GENERAL_CLASSIFY_NUMBER = "generalNoLinkBill";
    /**
     * 视觉文档分类编码前缀
     */
    public static final String CVP_NUMBER_PREFIX = "IDI_";

    /**
     * 同步/更新文档分类到视觉，返回的key为单据编码
     *
     * @param isReplaceLlm 是否重新对接大模型，如果是，会将之前的大模型替换为传入的大模型配置
     */
    public static Map<String, SyncCvpResult> syncDocClassify(boolean isReplaceLlm, CvpLlmConfig cvpLlmConfig) {
        // 查询同步视觉文档分类同步记录
        Map<String, DynamicObject> syncClassifyMap = getSyncCvpDocClassifyMap();
        // 查询表单单据的附件模板，并生成给视觉文档分类的模板属性
        List<DynamicObject> attachTemplateList = AttachTemplateHelper.getAttachTemplateList(true, true);
        // The keys are bill numbers, plus GENERAL_CLASSIFY_NUMBER when unlinked templates exist;
        // removeClassify treats this key set as the set still needed.
        Map<String, List<AttachTemplateBaseInfo>> entityAttachTemplateListMap = buildEntityAttachTemplateInfo(attachTemplateList);
        // 删除多余的视觉分类，比如单据被删除/在附件模板中删除了或者移除了，返回的删除情况
        Map<String, SyncCvpResult> syncCvpResultMap = removeClassify(syncClassifyMap, entityAttachTemplateListMap.keySet());
        // 同步单据的所有附件模板下影像类型到视觉
        syncClassify(syncClassifyMap, entityAttachTemplateListMap, syncCvpResultMap, isReplaceLlm, cvpLlmConfig);
        // A bill whose last delete failed but is still needed is deleted again and then synced
        // again, so its delete result in this map is overwritten by the sync result.
        return syncCvpResultMap;
    }

    /**
     * 获取表单单据的附件模板，构造同步给视觉分类影像的数据，并同步到视觉，最后更新同步到视觉的结果给同步记录表
     */
    private static void syncClassify(Map<String, DynamicObject> syncMap, Map<String, List<AttachTemplateBaseInfo>> entityClassifyInfo, Map<String, SyncCvpResult> syncCvpResultMap, boolean isReplaceLlm, CvpLlmConfig cvpLlmConfig) {
        // 查询所有单据配置在分类下面的大模型
        Map<String, CvpLlmConfig> cvpLlmConfigMap = new HashMap<>(10);
        // When replacing, the map stays empty and every classification gets the passed
        // cvpLlmConfig; otherwise a per-classification config read from cvp_cls_info wins, and the
        // passed config is only a fallback.
        if (!isReplaceLlm) {
            cvpLlmConfigMap = queryDocClassifyLlmConfig(entityClassifyInfo.keySet());
        }
        Map<String, String> entityNameMap = getEntityNameMap(entityClassifyInfo.keySet());

        List<CvpClassify> cvpClassifyList = new ArrayList<>(entityClassifyInfo.size());
        for (Map.Entry<String, List<AttachTemplateBaseInfo>> entry : entityClassifyInfo.entrySet()) {
            String entityNumber = entry.getKey();
            String entityName = entityNameMap.getOrDefault(entityNumber, entityNumber);
            // The remote classification number is CVP_NUMBER_PREFIX plus the bill number, e.g.
            // bill "abc" becomes "IDI_abc" and the general bucket becomes "IDI_generalNoLinkBill".
            CvpClassify cvpClassify = new CvpClassify(CVP_NUMBER_PREFIX + entityNumber, entityName);
            cvpClassify.setLlmConfig(cvpLlmConfigMap.getOrDefault(CVP_NUMBER_PREFIX + entityNumber, cvpLlmConfig));
            entry.getValue().forEach(cvpClassify::addTemplateInfo);
            // Excel image reclassification is turned on for the whole classification if any one of
            // its templates has the Excel-with-picture flag.
            boolean anyExcelHasPic = entry.getValue().stream().anyMatch(AttachTemplateBaseInfo::isExcelHasPic);
            cvpClassify.setEnableExcelImageReclassification(anyExcelHasPic);
            cvpClassify.setSupportmix(true);
            if (anyExcelHasPic) {
                // 使用带有视觉能力的大模型，统一和影像分类同一个大模型
                cvpClassify.setClsLlmNumber(cvpLlmConfig.getLlmNumber());
            }
            cvpClassifyList.add(cvpClassify);
        }
        log.info("同步文档分类到视觉，参数：" + cvpClassifyList);
        boolean success = true;
        String syncResult = "";
        //获取同步视觉的结果
        Map<String, Boolean> syncResultMap = new HashMap<>(cvpClassifyList.size());
        try {
            // All classifications go out in a single call, as one JSON array string; the reply is
            // handled as a JSON string.
            syncResult = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrClassifierService", "updateClassifierInfos", new Object[]{JSONObject.toJSONString(cvpClassifyList)});
        } catch (Exception e) {
            success = false;
            String stackTrace = Arrays.toString(e.getStackTrace());
            // When the call throws, syncResult holds at most the first 2000 characters of the
            // stack-trace text, and every bill's result receives this same text.
            syncResult = stackTrace.substring(0, Math.min(2000, stackTrace.length()));
            log.info("同步文档分类到视觉识别服务异常", e);
        }
        log.info("同步文档分类到视觉，结果：" + syncResult);
        if (success) {
            // A reply counts as successful only when errorCode is "0"; even then, only the
            // clsNumber values listed in data are marked true, and every other classification
            // defaults to false at the lookup below.
            JSONObject syncResultJson = JSONObject.parseObject(syncResult);
            success = "0".equals(syncResultJson.getString("errorCode"));
            if (success) {
                JSONArray jsonArray = syncResultJson.getJSONArray("data");
                jsonArray.forEach(resp -> {
                    syncResultMap.put(((JSONObject) resp).getString("clsNumber"), true);
                });
            }
        }
        // The keys are unique because each one is a distinct entityClassifyInfo key with the same
        // prefix added.
        Map<String, CvpClassify> cvpClassifyMap = cvpClassifyList.stream().collect(Collectors.toMap(CvpClassify::getClsNumber, cvpClassify -> cvpClassify));
        // 新增的同步记录单独保存
        Map<String, DynamicObject> newAddSyncRecordMap = new HashMap<>(8);
        for (Map.Entry<String, List<AttachTemplateBaseInfo>> entry : entityClassifyInfo.entrySet()) {
            String entityNumber = entry.getKey();
            DynamicObject syncRecord = syncMap.get(entityNumber);
            // Bills with no earlier record get a new record, which is collected separately and
            // saved in its own call.
            if (syncRecord == null) {
                syncRecord = BusinessDataServiceHelper.newDynamicObject(ENTITY_SYNC_CVP_RECORD);
                newAddSyncRecordMap.put(entityNumber, syncRecord);
            }
            boolean syncSuccess = syncResultMap.getOrDefault(CVP_NUMBER_PREFIX + entityNumber, false);
            // field_mapping_tag is written only on success, so a failed sync keeps the last
            // successful mapping; getCvpDocClassifyByEntityNumber accepts failed records that
            // still hold a mapping.
            if (syncSuccess) {
                // 这里填充AttachTemplateBaseInfo，方便更新的时候知道哪些字段更新了
                Map<String, AttachTemplateBaseInfo> baseInfoMap = entry.getValue().stream().collect(Collectors.toMap(AttachTemplateBaseInfo::getNumber, attach -> attach));
                //对field_mapping_tag同步失败不做更新
                syncRecord.set("field_mapping_tag", JSONObject.toJSONString(baseInfoMap));
            }
            syncRecord.set("sync_bd_type", SYNC_CLASSIFY);
            syncRecord.set("operate", OPERATE_SYNC);
            // sync_content_tag stores the exact classification payload that was sent for this
            // bill.
            syncRecord.set("sync_content_tag", JSONObject.toJSONString((cvpClassifyMap.get(CVP_NUMBER_PREFIX + entityNumber))));
            syncRecord.set("fgptas_bd_number", entityNumber);
            syncRecord.set("success", syncSuccess);
            syncRecord.set("sync_result", syncResult);
            syncRecord.set("cvp_bd_number", CVP_NUMBER_PREFIX + entityNumber);
            syncRecord.set("traceid", RequestContext.get().getTraceId());
            // Each bill's result carries the response text of the whole service call, not a
            // per-classification message.
            SyncCvpResult syncCvpResult = new SyncCvpResult(syncSuccess, syncResult);
            // 传递所有分类下面的附件模板编码
            syncCvpResult.setAttachTemplateNumberList(entry.getValue().stream().map(AttachTemplateBaseInfo::getNumber).collect(Collectors.toList()));
            syncCvpResultMap.put(entityNumber, syncCvpResult);
        }
        // Existing records are saved here, including the delete updates made by removeClassify;
        // the newly created records are saved next.
        SaveServiceHelper.save(syncMap.values().toArray(new DynamicObject[0]));
        SaveServiceHelper.save(newAddSyncRecordMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * 获取表单名称
     */
    private static Map<String, String> getEntityNameMap(Collection<String> entityNumberSet) {
        entityNumberSet = new HashSet<>(entityNumberSet);
        DynamicObjectCollection entityCollection = QueryServiceHelper.query("bos_entityobject", "number,name", new QFilter[]{new QFilter("number", "in", entityNumberSet)});
        // Bills not found in bos_entityobject get no entry and fall back to their own number as
        // the display name.
        Map<String, String> entityNameMap = entityCollection.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getString("name")));
        // The general bucket is not a real entity, so it gets a fixed localized name.
        entityNameMap.put(GENERAL_CLASSIFY_NUMBER, ResManager.loadKDString("通用", "CvpDocClassifyHelper_0", "fi-fgptas-business"));
        return entityNameMap;
    }

    /**
     * 查询所有单据配置在分类下面的大模型
     */
    private static Map<String, CvpLlmConfig> queryDocClassifyLlmConfig(Set<String> schemaNumberSet) {
        Map<String, CvpLlmConfig> cvpLlmConfigMap = new HashMap<>(schemaNumberSet.size());
        // Numbers are prefixed before the query, so the returned map is keyed by the
        // classification number that syncClassify looks up.
        schemaNumberSet = schemaNumberSet.stream().map(s -> CVP_NUMBER_PREFIX + s).collect(Collectors.toSet());
        DynamicObjectCollection cvpClassifyCollection = QueryServiceHelper.query(ENTITY_CVP_CLS_INFO, "number,classifier_llmtype,multi_llm,text_extract_model,llm", new QFilter[]{new QFilter("number", "in", schemaNumberSet)});
        for (DynamicObject cvpClassify : cvpClassifyCollection) {
            String number = cvpClassify.getString("number");
            String extractWay = cvpClassify.getString("classifier_llmtype");
            // Rows with an empty classifier_llmtype are skipped and use the fallback. A type other
            // than the two handled ones still stores an empty CvpLlmConfig, which then overrides
            // the fallback.
            if (StringUtils.isNotEmpty(extractWay)) {
                CvpLlmConfig cvpLlmConfig = new CvpLlmConfig();
                if ("multimodal_model".equals(extractWay)) {
                    // 大模型多模态
                    cvpLlmConfig.setExtractWay("multi_model_extract");
                    cvpLlmConfig.setMultiModel(cvpClassify.getString("multi_llm"));
                } else if ("text_model".equals(extractWay)) {
                    // 大模型
                    cvpLlmConfig.setExtractWay("llm_extract");
                    cvpLlmConfig.setDocParseModel(cvpClassify.getString("text_extract_model"));
                    cvpLlmConfig.setTextModel(cvpClassify.getString("llm"));
                }
                cvpLlmConfigMap.put(number, cvpLlmConfig);
            }
        }
        return cvpLlmConfigMap;
    }

    /**
     * 删除视觉侧的文档分类
     *
     * @param syncMap          原同步视觉文档分类记录，将会被改变
     * @param needSyncEntitySet 需要同步的单据编码
     * @return key为单据编码
     */
    private static Map<String, SyncCvpResult> removeClassify(Map<String, DynamicObject> syncMap, Set<String> needSyncEntitySet) {
        // The set is copied so that only a local copy is used for the lookups.
        needSyncEntitySet = new HashSet<>(needSyncEntitySet);
        Map<String, SyncCvpResult> syncCvpResultMap = new HashMap<>(16);
        Set<String> needDeleteClassifySet = new HashSet<>(10);
        for (Map.Entry<String, DynamicObject> entry : syncMap.entrySet()) {
            String number = entry.getKey();
            DynamicObject syncRecord = entry.getValue();
            String operate = syncRecord.getString("operate");
            boolean success = syncRecord.getBoolean("success");
            log.info("{}上一次同步视觉operate={}，success={}", number, operate, success);
            // A successful earlier delete means nothing is left on the service side, so that
            // record is left alone.
            if (OPERATE_DELETE.equals(operate) && success) {
                continue;
            }
            // 上一次执行的操作是删除失败，那么需要重新删除；上一次同步视觉的信息在新的不需要单据范围内也需要删除
            boolean needSync = needSyncEntitySet.contains(number);
            // && binds tighter than ||. A bill is deleted when its last operation was a delete
            // (necessarily failed here), or when it was a sync and the bill is no longer needed.
            // Example: operate "1" for a bill absent from the templates is deleted; operate "2"
            // that failed is deleted again even if the bill is needed.
            boolean needDelete = OPERATE_DELETE.equals(operate) || OPERATE_SYNC.equals(operate) && !needSync;
            if (needDelete) {
                needDeleteClassifySet.add(CVP_NUMBER_PREFIX + number);
            }
        }
        log.info("需要删除的视觉文档分类：" + needDeleteClassifySet);
        if (!needDeleteClassifySet.isEmpty()) {
            String deleteResult = "";
            boolean deleteSuccess = true;
            try {
                // All stale classifications are deleted in one call, and one success flag applies
                // to all of them.
                deleteResult = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrClassifierService", "deleteClassifierInfos", new Object[]{JSONObject.toJSONString(needDeleteClassifySet)});
            } catch (Exception e) {
                deleteSuccess = false;
                String stackTrace = Arrays.toString(e.getStackTrace());
                deleteResult = stackTrace.substring(0, Math.min(2000, stackTrace.length()));
                log.info("删除视觉文档分类失败：", e);
            }
            if (deleteSuccess) {
                JSONObject deleteResultJson = JSONObject.parseObject(deleteResult);
                // As with sync, only errorCode "0" counts as success; an exception leaves the
                // truncated stack-trace text as the result.
                deleteSuccess = "0".equals(deleteResultJson.getString("errorCode"));
            }
            // 更新同步记录内的同步视觉内容
            for (String classifyNumber : needDeleteClassifySet) {
                // Stripping the prefix gives back the bill number; the record always exists,
                // because the set was built from syncMap's own keys.
                String entityNumber = classifyNumber.substring(CVP_NUMBER_PREFIX.length());
                DynamicObject syncRecord = syncMap.get(entityNumber);
                syncRecord.set("sync_bd_type", SYNC_CLASSIFY);
                syncRecord.set("operate", OPERATE_DELETE);
                syncRecord.set("sync_result", deleteResult);
                syncRecord.set("fgptas_bd_number", entityNumber);
                syncRecord.set("traceid", RequestContext.get().getTraceId());
                syncRecord.set("success", deleteSuccess);
                // 删除成功时清空字段映射
                if (deleteSuccess) {
                    // On failure the mapping is kept, so the record still shows the last mapping
                    // that was synced.
                    syncRecord.set("field_mapping_tag", "");
                }
                // The records are only changed here; they are persisted when syncClassify saves
                // syncMap.
                syncCvpResultMap.put(entityNumber, new SyncCvpResult(deleteSuccess, deleteResult));
            }
        }
        return syncCvpResultMap;
    }

    /**
     * 获取所有的同步视觉文档分类同步记录
     *
     * @return key为文档分类的单据编码
     */
    private static Map<String, DynamicObject> getSyncCvpDocClassifyMap() {
        Map<String, DynamicObject> syncClassifyMap = new HashMap<>(16);
        // Only classification records are loaded (sync_bd_type "2"), with the fields that both
        // removeClassify and syncClassify read or write.
        DynamicObject[] syncClassifyRecords = BusinessDataServiceHelper.load(ENTITY_SYNC_CVP_RECORD, "sync_bd_type,operate,sync_content_tag,success,sync_result,fgptas_bd_number,cvp_bd_number,isreplacellm,traceid,field_mapping_tag,cvp_bdid",
                new QFilter[]{new QFilter("sync_bd_type", "=", SYNC_CLASSIFY)});
        //将数据存放到map中
        if (syncClassifyRecords != null && syncClassifyRecords.length > 0) {
            // Records are keyed by fgptas_bd_number, the bill number, or GENERAL_CLASSIFY_NUMBER
            // for the general bucket.
            syncClassifyMap = Arrays.stream(syncClassifyRecords).collect(Collectors.toMap(syncClassifyRecord -> syncClassifyRecord.getString("fgptas_bd_number"), syncClassifyRecord -> syncClassifyRecord));
        }
        return syncClassifyMap;
    }

    /**
     * 根据附件模板关联的单据以及不关联单据的附件模板，返回单据和附件模板的关系
     */
    private static Map<String, List<AttachTemplateBaseInfo>> buildEntityAttachTemplateInfo(List<DynamicObject> attachTemplateList) {
        // 先构造单据和附件模板编码的关系
        Map<String, List<String>> entityAttachNumberMap = new HashMap<>(16);
        // This list holds templates that have no linked bill; they count as general templates.
        List<String> generalAttachNumberList = new ArrayList<>(10);
        // 不同单据共享的附件模板内容
        Map<String, AttachTemplateBaseInfo> shareAttachTemplateMap = new HashMap<>(16);
        for (DynamicObject attachTemplate : attachTemplateList) {
            String number = attachTemplate.getString("number");
            AttachTemplateBaseInfo attachTemplateBaseInfo = new AttachTemplateBaseInfo(attachTemplate);
            // One AttachTemplateBaseInfo per template number is built and shared by every bill
            // that uses the template.
            shareAttachTemplateMap.put(number, attachTemplateBaseInfo);
            DynamicObjectCollection linkBillList = attachTemplate.getDynamicObjectCollection("linkbill");
            if (linkBillList.isEmpty()) {
                generalAttachNumberList.add(number);
                continue;
            }
            for (DynamicObject linkBill : linkBillList) {
                // fbasedataid_id holds the linked bill's entity number, which becomes the grouping
                // key.
                String entityNumber = linkBill.getString("fbasedataid_id");
                if (entityAttachNumberMap.containsKey(entityNumber)) {
                    entityAttachNumberMap.get(entityNumber).add(number);
                } else {
                    List<String> attachTemplateNumbers = new ArrayList<>(10);
                    attachTemplateNumbers.add(number);
                    entityAttachNumberMap.put(entityNumber, attachTemplateNumbers);
                }
            }
        }
        // General templates are added to every bill's list and also form their own bucket.
        // Example: T1 is linked to bill A and T2 is unlinked, giving A: [T1, T2] and
        // generalNoLinkBill: [T2].
        if (!generalAttachNumberList.isEmpty()) {
            log.info("通用场景的视觉文档分类：" + generalAttachNumberList);
            for (Map.Entry<String, List<String>> entry : entityAttachNumberMap.entrySet()) {
                entry.getValue().addAll(generalAttachNumberList);
            }
            entityAttachNumberMap.put(GENERAL_CLASSIFY_NUMBER, generalAttachNumberList);
        }
        // 再转换为单据-模板详细信息的关系
        Map<String, List<AttachTemplateBaseInfo>> entityAttachTemplateListMap = new HashMap<>(10);
        for (Map.Entry<String, List<String>> entry : entityAttachNumberMap.entrySet()) {
            String entityNumber = entry.getKey();
            List<String> attachTemplateNumbers = entry.getValue();
            List<AttachTemplateBaseInfo> attachTemplateBaseInfoList = new ArrayList<>(attachTemplateNumbers.size());
            for (String attachTemplateNumber : attachTemplateNumbers) {
                // The lookup always finds an entry, because every number in these lists was put
                // into shareAttachTemplateMap in the loop above.
                attachTemplateBaseInfoList.add(shareAttachTemplateMap.get(attachTemplateNumber));
            }
            entityAttachTemplateListMap.put(entityNumber, attachTemplateBaseInfoList);
        }
        return entityAttachTemplateListMap;
    }

    /**
     * 是否支持抽取，根据单据编码获取视觉的文档分类
     * <p>
     * 如果同步视觉的记录存在，并且同步视觉成功，且视觉的分类状态不是停用/禁用，说明支持视觉抽取
     * 优先使用单据专用分类，其次使用通用分类
     *
     * @return 视觉的分类编码，为空的时候说明不支持抽取
     */
    public static String getCvpDocClassifyByEntityNumber(String entityNumber) {
        // Sync records are fetched for both this bill and the general bucket, so the general
        // classification can act as a fallback.
        DynamicObjectCollection syncClassifyRecords = QueryServiceHelper.query(ENTITY_SYNC_CVP_RECORD, "fgptas_bd_number,cvp_bd_number,success,field_mapping_tag",
                new QFilter[]{new QFilter("sync_bd_type", "=", SYNC_CLASSIFY),
                        new QFilter("fgptas_bd_number", "in", Arrays.asList(entityNumber, GENERAL_CLASSIFY_NUMBER))});
        if (syncClassifyRecords == null || syncClassifyRecords.isEmpty()) {
            return null;
        }
        // 如果同步视觉成功，并且视觉返回的分类状态不是停用/禁用，说明支持视觉抽取
        Set<String> cvpBdNumberSet = new HashSet<>();
        for (DynamicObject syncClassifyRecord : syncClassifyRecords) {
            String cvpBdNumber = syncClassifyRecord.getString("cvp_bd_number");
            boolean success = syncClassifyRecord.getBoolean("success");
            String fieldMapping = syncClassifyRecord.getString("field_mapping_tag");
            // A record is skipped only when it failed and has no mapping; a failed re-sync that
            // still holds an earlier mapping is kept as a candidate.
            if (!success && !StringUtils.isNotEmpty(fieldMapping)) {
                continue;
            }
            cvpBdNumberSet.add(cvpBdNumber);
        }
        DynamicObjectCollection cvpClassifiers = QueryServiceHelper.query(ENTITY_CVP_CLS_INFO, "number,status", new QFilter[]{new QFilter("number", "in", cvpBdNumberSet)});
        if (cvpClassifiers == null || cvpClassifiers.isEmpty()) {
            return null;
        }
        // 【存在】可用的视觉分类，说明支持视觉抽取
        String resultNumber = "";
        boolean hasDefault = false;
        for (DynamicObject cvpClassifier : cvpClassifiers) {
            String number = cvpClassifier.getString("number");
            String status = cvpClassifier.getString("status");
            // Status D or A marks a classification as unusable, as the method doc states; any
            // other status counts as usable.
            if (!"D".equals(status) && !"A".equals(status)) {
                if ((CVP_NUMBER_PREFIX + entityNumber).equals(number)) {
                    resultNumber = number;
                } else if ((CVP_NUMBER_PREFIX + GENERAL_CLASSIFY_NUMBER).equals(number)) {
                    hasDefault = true;
                }
            }
        }
        // The bill-specific classification wins. Example: a usable "IDI_abc" returns "IDI_abc"; if
        // only "IDI_generalNoLinkBill" is usable, that number is returned; if neither is usable,
        // null is returned.
        if (StringUtils.isEmpty(resultNumber)) {
            // 自定义单据不存在可用的分类，但是同步视觉了【可用的通用分类】，那么还是支持抽取
            resultNumber = hasDefault ? CVP_NUMBER_PREFIX + GENERAL_CLASSIFY_NUMBER : null;
        }
        return resultNumber;
    }
}

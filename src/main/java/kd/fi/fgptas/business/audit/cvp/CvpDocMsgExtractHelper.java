/*
 * Publishes attachment templates as document extraction plans in the vision (cvp) service and
 * keeps one sync record per template number. syncAttachTemplateToCvpMouldPlan runs a fixed
 * sequence. It loads all existing sync records keyed by template number and loads the templates
 * that should be synced. It then deletes plans whose template is gone or whose earlier delete
 * failed, creates a plan for every current template, looks up the plan ids and saves all records.
 * The existing-record map is shared and changed in place by each step, so nothing is persisted
 * until the final save. Each plan number is "IDI_" plus the template number, and each record
 * stores a field mapping from template audit elements to the plan's generated field keys.
 */
package kd.fi.fgptas.business.audit.cvp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fgptas.business.audit.attachtemplate.AttachTemplateHelper;
import kd.fi.fgptas.business.audit.cvp.pojo.CvpLlmConfig;
import kd.fi.fgptas.business.audit.cvp.pojo.CvpMouldPlanConfig;
import kd.fi.fgptas.business.audit.cvp.pojo.SyncCvpResult;

/**
 * 附件模板转换为视觉文档提取方案
 */
public class CvpDocMsgExtractHelper {
    private final static Log log = LogFactory.getLog(CvpDocMsgExtractHelper.class);

    /**
     * Entity holding the vision service's extraction plans; it is queried to check that a plan
     * exists, to read a plan's current settings and to resolve plan ids from plan numbers.
     */
    private static final String ENTITY_CVP_IE_MOULDPLAN = "cvp_ie_mouldplan";
    /**
     * Entity storing one sync record per template number, with the last operation, the success
     * flag, the raw service response, the plan number and id, and the field mapping.
     */
    private static final String ENTITY_SYNC_CVP_RECORD = "fgptas_cvp_syncrecord";

    /**
     * Value of sync_bd_type marking records of this document extraction kind; it is used both as
     * the load filter and when writing records.
     */
    private static final String SYNC_DOC_EXTRACT = "1";

    /**
     * 操作类型：同步
     */
    private static final String OPERATE_SYNC = "1";
    /**
     * 操作类型：删除
     */
    private static final String OPERATE_DELETE = "2";

    /**
     * Turns a template number into a plan number, e.g. template "contract" becomes plan
     * "IDI_contract"; delete, create and existence checks all use this form.
     */
    public static final String DOC_EXTRACT_NUMBER_PREFIX = "IDI_";

    /**
     * 提取方案参数中字段映射信息的key
     */
    public static final String FIELD_MAPPING_KEY = "fieldMapping";
    /**
     * Header fields are keyed "cf" plus the field's position within the header group, e.g. "cf2".
     */
    public static final String CVP_HEADER_KEY_PREFIX = "cf";
    /**
     * Table fields are keyed "t" plus the table index, a dot, then "tf" plus the field's position,
     * e.g. "t1.tf3".
     */
    public static final String CVP_TABLE_KEY_PREFIX = "tf";
    public static final String CVP_TABLE_PREFIX = "t";

    /**
     * 同步发布附件模板到视觉后台信息提取方案
     *
     * @param isReplaceLlm 是否用传入的大模型配置替换已存在方案的大模型配置
     * @param cvpLlmConfig 默认大模型配置
     * @return 附件模板number->本次删除或同步的结果
     */
    public static Map<String, SyncCvpResult> syncAttachTemplateToCvpMouldPlan(boolean isReplaceLlm, CvpLlmConfig cvpLlmConfig) {
        // 所有已创建过的，同步到视觉的文档信息提取方案
        Map<String, DynamicObject> cvpDocMsgExtractSyncMap = cvpDocMsgExtractSyncMap();
        // 需要同步的附件模板
        Map<String, DynamicObject> attachTemplateMap = needSyncAttachTemplateMap();
        // 删除视觉系统中不再需要的文档信息提取方案
        Map<String, SyncCvpResult> removeResult = removeMouldPlan(cvpDocMsgExtractSyncMap, attachTemplateMap);

        // Runs after the delete pass and writes into its result map. A number whose failed delete
        // was retried and whose template is still needed therefore ends up with the sync result
        // replacing the delete result. Only records created in this run are returned, since they
        // are not in the existing map.
        Map<String, DynamicObject> newAddSyncMap = syncAttachTemplate2MouldPlan(cvpDocMsgExtractSyncMap, attachTemplateMap, isReplaceLlm, cvpLlmConfig, removeResult);

        // 要去查一次cvp_bdid=id，传到syncMap中
        saveSyncRecordAndFillBackCvpBdId(newAddSyncMap, cvpDocMsgExtractSyncMap);

        return removeResult;
    }

    private static Map<String, DynamicObject> cvpDocMsgExtractSyncMap() {
        // An empty map is returned when no records exist, so later steps can iterate it without
        // checks.
        Map<String, DynamicObject> cvpDocMsgExtractSyncMap = new HashMap<>(16);
        // 文档信息提取类型的同步记录
        DynamicObject[] cvpDocMsgExtractSyncRecords = BusinessDataServiceHelper.load(ENTITY_SYNC_CVP_RECORD,
                "sync_bd_type,operate,sync_content_tag,success,sync_result,fgptas_bd_number,cvp_bd_number,isreplacellm,traceid,field_mapping_tag,cvp_bdid,createtime",
                new QFilter[]{new QFilter("sync_bd_type", "=", SYNC_DOC_EXTRACT)});
        if (cvpDocMsgExtractSyncRecords != null && cvpDocMsgExtractSyncRecords.length > 0) {
            // Collectors.toMap throws IllegalStateException when two records share a template
            // number, so at most one record per number is expected.
            cvpDocMsgExtractSyncMap = Arrays.stream(cvpDocMsgExtractSyncRecords).collect(Collectors.toMap(cvpDocMsgExtractSyncRecord -> cvpDocMsgExtractSyncRecord.getString("fgptas_bd_number"),
                    cvpDocMsgExtractSyncRecord -> cvpDocMsgExtractSyncRecord));
        }
        return cvpDocMsgExtractSyncMap;
    }

    /**
     * 获取需要同步到视觉的文档信息提取方案的附件模板
     *
     * @return 附件模板number->附件模板
     */
    private static Map<String, DynamicObject> needSyncAttachTemplateMap() {
        Map<String, DynamicObject> numberAttachTemplateMap = new HashMap<>(16);
        List<DynamicObject> needSyncTemplateList = AttachTemplateHelper.getAttachTemplateList(false, false);
        if (!needSyncTemplateList.isEmpty()) {
            // Also keyed by template number, which must be unique for toMap; the same number links
            // a template to its sync record and its plan.
            numberAttachTemplateMap = needSyncTemplateList.stream().collect(Collectors.toMap(needSyncTemplate -> needSyncTemplate.getString("number"),
                    needSyncTemplate -> needSyncTemplate));
        }
        return numberAttachTemplateMap;
    }

    /**
     * Finds the template number and field mapping for a plan id written back by
     * saveSyncRecordAndFillBackCvpBdId; queryOne returns null when no record carries that id.
     */
    public static DynamicObject getSyncInfo(Long cvpBdId) {
        return QueryServiceHelper.queryOne(ENTITY_SYNC_CVP_RECORD, "fgptas_bd_number,field_mapping_tag", new QFilter[]{new QFilter("cvp_bdid", "=", cvpBdId)});
    }

    /**
     * 去除已同步的，但未关联有效附件模板的文档信息提取方案
     */
    private static Map<String, SyncCvpResult> removeMouldPlan(Map<String, DynamicObject> syncMap, Map<String, DynamicObject> attachTemplateMap) {
        Map<String, SyncCvpResult> syncResult = new HashMap<>(16);

        for (Map.Entry<String, DynamicObject> entry : syncMap.entrySet()) {
            String number = entry.getKey();
            DynamicObject syncRecord = entry.getValue();
            String operate = syncRecord.getString("operate");
            boolean success = syncRecord.getBoolean("success");

            log.info("{}上一次同步视觉operate={}，success={}", number, operate, success);
            // 之前就移除了
            if (OPERATE_DELETE.equals(operate) && success) {
                continue;
            }

            // 上次删除失败的重新删除，已同步但不再需要同步的也删除
            boolean needSync = attachTemplateMap.containsKey(number);
            // Deletes when the last delete failed, whether or not the template is needed now, or
            // when the last sync belongs to a template no longer returned. Records with any other
            // operate value are never deleted here. Example: operate "1" with the template absent
            // deletes; operate "2" with success false deletes again.
            boolean needDelete = OPERATE_DELETE.equals(operate)
                    || (OPERATE_SYNC.equals(operate) && !needSync);
            if (needDelete) {
                boolean deleteSuccess = true;
                String result = "";
                // 视觉上存在该编码的提取方案时才删除
                boolean exists = QueryServiceHelper.exists(ENTITY_CVP_IE_MOULDPLAN, new QFilter[]{new QFilter("number", "=", DOC_EXTRACT_NUMBER_PREFIX + number)});
                log.info("number为{}的信息提取方案是否存在：{}", number, exists);
                if (exists) {
                    // 调用视觉接口删除
                    try {
                        result = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "deleteIeMouldPlan", new Object[]{DOC_EXTRACT_NUMBER_PREFIX + number});
                    } catch (Exception e) {
                        log.error("附件模板{}删除异常", number, e);
                        String stackTrace = Arrays.toString(e.getStackTrace());
                        // Keeps at most the first 2000 characters of the stack trace so the stored
                        // result stays bounded, and counts the exception as a failure.
                        result = stackTrace.substring(0, Math.min(2000, stackTrace.length()));
                        deleteSuccess = false;
                    }
                    log.info("附件模板{}删除结果：{}", number, result);
                    if (deleteSuccess) {
                        // Only a response whose errorCode is the string "0" counts as success; any
                        // other or missing code marks the delete failed while the raw response is
                        // still kept as the result.
                        JSONObject deleteResultJson = JSONObject.parseObject(result);
                        String errorCode = deleteResultJson.getString("errorCode");
                        deleteSuccess = "0".equals(errorCode);
                    }
                }
                // 记录本次执行情况
                syncRecord.set("sync_bd_type", SYNC_DOC_EXTRACT);
                // Changes go onto the loaded record object and are persisted only by the final
                // save in saveSyncRecordAndFillBackCvpBdId.
                syncRecord.set("operate", OPERATE_DELETE);
                // 保存移除信息提取方案结果，提供给前端处理
                syncRecord.set("sync_result", result);
                // 附件模板number
                syncRecord.set("fgptas_bd_number", number);
                //保存本次执行的链路id
                syncRecord.set("traceid", RequestContext.get().getTraceId());
                syncRecord.set("success", deleteSuccess);
                syncRecord.set("createtime", new Date());
                if (deleteSuccess) {
                    // The mapping is cleared only after a successful delete; a failed delete keeps
                    // the old mapping, matching a plan that may still exist.
                    syncRecord.set("field_mapping_tag", "");
                }
                syncResult.put(number, new SyncCvpResult(deleteSuccess, result));
            }
        }

        return syncResult;
    }

    /**
     * 同步系统的附件模板数据到附件的信息提取方案
     */
    private static Map<String, DynamicObject> syncAttachTemplate2MouldPlan(Map<String, DynamicObject> syncMap, Map<String, DynamicObject> attachTemplateMap,
                                                                           boolean isReplaceLlm, CvpLlmConfig defaultCvpLlmConfig, Map<String, SyncCvpResult> syncResult) {
        // 记录本次新增的同步记录
        Map<String, DynamicObject> newAddSyncMap = new HashMap<>(8);
        log.info("是否为语言模型替换{}，初始化大模型配置{}", isReplaceLlm, defaultCvpLlmConfig);

        // 已经存在的文档信息提取方案的配置信息
        Set<String> schemaNumberSet = attachTemplateMap.values().stream().map(template -> DOC_EXTRACT_NUMBER_PREFIX + template.getString("number")).collect(Collectors.toSet());
        Map<String, CvpMouldPlanConfig> existingConfigMap = queryExistingMouldPlanConfig(schemaNumberSet);

        for (Map.Entry<String, DynamicObject> entry : attachTemplateMap.entrySet()) {
            String number = entry.getKey();
            DynamicObject attachTemplate = entry.getValue();
            String schemaNumber = DOC_EXTRACT_NUMBER_PREFIX + number;
            // 已存在方案沿用其配置，需替换或未配置大模型时使用默认配置
            CvpMouldPlanConfig planConfig = existingConfigMap.getOrDefault(schemaNumber, new CvpMouldPlanConfig());
            if (isReplaceLlm || planConfig.getLlmConfig() == null) {
                planConfig.setLlmConfig(defaultCvpLlmConfig);
            }
            Map<String, Object> planInfo = transAttachTemplate4MouldPlan(attachTemplate, planConfig);

            // 字段映射标签信息记录到该参数中，用于后续读取提取方案时，将cvp中的识别数据转换为本系统数据方案
            Map<String, String> fieldMapping = (Map<String, String>) planInfo.remove(FIELD_MAPPING_KEY);
            String result = "";
            boolean success = true;
            log.info("同步附件模板{}到视觉，参数{}", number, JSONObject.toJSONString(planInfo));
            // 调用视觉接口新增提取方案
            try {
                // Create is called for every current template, including those whose plan already
                // exists, with the settings read earlier so that they carry over.
                result = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "createIeMouldPlan", new Object[]{planInfo});
            } catch (Exception e) {
                log.error("附件模板{}新增失败", number, e);
                String stackTrace = Arrays.toString(e.getStackTrace());
                result = stackTrace.substring(0, Math.min(2000, stackTrace.length()));
                success = false;
            }
            log.info("附件模板{}新增结果：{}", number, result);

            String cvpBdNumber = "";
            if (success) {
                JSONObject syncResultJson = JSONObject.parseObject(result);
                // Success needs errorCode "0". The planNumber from data becomes cvp_bd_number and
                // is later used to look up the plan id. After an exception or a refusal, which
                // carries no data, it stays empty.
                success = "0".equals(syncResultJson.getString("errorCode"));
                cvpBdNumber = success ? syncResultJson.getJSONObject("data").getString("planNumber") : "";
            }

            // 同步异常也记录，用于不是首次的异常排查
            DynamicObject syncRecord = syncMap.get(number);
            // A template seen for the first time gets a new record, tracked in its own map because
            // it is absent from syncMap and must be saved separately.
            if (syncRecord == null) {
                syncRecord = BusinessDataServiceHelper.newDynamicObject(ENTITY_SYNC_CVP_RECORD);
                newAddSyncMap.put(number, syncRecord);
            }

            syncRecord.set("sync_bd_type", SYNC_DOC_EXTRACT);
            syncRecord.set("operate", OPERATE_SYNC);
            syncRecord.set("sync_result", result);
            syncRecord.set("fgptas_bd_number", number);
            syncRecord.set("cvp_bd_number", cvpBdNumber);
            // 保存本次执行的链路id
            syncRecord.set("traceid", RequestContext.get().getTraceId());
            syncRecord.set("success", success);
            if (success) {
                // Content and mapping tags change only on success, so a failed sync keeps the last
                // successful ones, while result, success flag and trace id always reflect this
                // run.
                syncRecord.set("sync_content_tag", JSONObject.toJSONString(planInfo));
                syncRecord.set("field_mapping_tag", JSONObject.toJSONString(fieldMapping));
            }
            syncResult.put(number, new SyncCvpResult(success, result));
        }

        return newAddSyncMap;
    }

    /**
     * 保存同步记录，并把视觉文档信息id回写
     */
    private static void saveSyncRecordAndFillBackCvpBdId(Map<String, DynamicObject> newAddSyncMap, Map<String, DynamicObject> syncMap) {
        // 同步操作的记录对应的视觉提取方案编号
        Set<String> cvpBdNumberSet = syncMap.values().stream().filter(syncRecord -> OPERATE_SYNC.equals(syncRecord.getString("operate"))).map(syncRecord -> syncRecord.getString("cvp_bd_number")).collect(Collectors.toSet());
        Set<String> newAddCvpBdNumberSet = newAddSyncMap.values().stream().filter(syncRecord -> OPERATE_SYNC.equals(syncRecord.getString("operate"))).map(syncRecord -> syncRecord.getString("cvp_bd_number")).collect(Collectors.toSet());
        cvpBdNumberSet.addAll(newAddCvpBdNumberSet);

        if (!cvpBdNumberSet.isEmpty()) {
            DynamicObjectCollection cvpIeMouldPlanCollection = QueryServiceHelper.query(ENTITY_CVP_IE_MOULDPLAN, "number,id", new QFilter[]{new QFilter("number", "in", cvpBdNumberSet)});
            // Plan number to plan id, filled from the vision plan entity.
            Map<String, Long> numberIdMap = new HashMap<>(cvpIeMouldPlanCollection.size());
            for (DynamicObject cvpIeMouldPlan : cvpIeMouldPlanCollection) {
                String number = cvpIeMouldPlan.getString("number");
                Long id = cvpIeMouldPlan.getLong("id");
                numberIdMap.put(number, id);
            }
            // 回写视觉信息提取方案的id
            for (Map.Entry<String, DynamicObject> entry : syncMap.entrySet()) {
                DynamicObject syncRecord = entry.getValue();
                String cvpBdNumber = syncRecord.getString("cvp_bd_number");
                syncRecord.set("cvp_bdid", numberIdMap.get(cvpBdNumber));
            }
            for (Map.Entry<String, DynamicObject> entry : newAddSyncMap.entrySet()) {
                DynamicObject syncRecord = entry.getValue();
                String cvpBdNumber = syncRecord.getString("cvp_bd_number");
                syncRecord.set("cvp_bdid", numberIdMap.get(cvpBdNumber));
            }
        }
        // Saves every existing record, even untouched ones; when no record is in sync state, ids
        // are left unchanged and only the saves run.
        SaveServiceHelper.save(syncMap.values().toArray(new DynamicObject[0]));
        SaveServiceHelper.save(newAddSyncMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * 查询已经存在的文档信息提取方案的配置信息
     *
     * @param schemaNumberSet 提取方案编号集合
     * @return 提取方案编号->提取方案配置信息
     */
    private static Map<String, CvpMouldPlanConfig> queryExistingMouldPlanConfig(Set<String> schemaNumberSet) {
        // Only plans found in the vision entity get an entry, so a template without a plan is
        // absent and its caller builds a fresh config.
        Map<String, CvpMouldPlanConfig> configMap = new HashMap<>(schemaNumberSet.size());
        DynamicObjectCollection cvpIeMouldPlanCollection = QueryServiceHelper.query(ENTITY_CVP_IE_MOULDPLAN, "number,extract_way,multi_model,doc_extract_model,llm,reserve_tokens",
                new QFilter[]{new QFilter("number", "in", schemaNumberSet)});
        for (DynamicObject cvpIeMouldPlan : cvpIeMouldPlanCollection) {
            String number = cvpIeMouldPlan.getString("number");
            CvpMouldPlanConfig planConfig = new CvpMouldPlanConfig();

            String extractWay = cvpIeMouldPlan.getString("extract_way");
            // Without an extraction way no LLM config is set, which makes the caller fall back to
            // the default config.
            if (StringUtils.isNotEmpty(extractWay)) {
                CvpLlmConfig cvpLlmConfig = new CvpLlmConfig(extractWay);
                // Only the models matching the way are copied: "multi_model_extract" copies
                // multi_model, "llm_extract" copies the document parse model and the text model,
                // and any other way keeps just the way.
                if ("multi_model_extract".equals(extractWay)) {
                    cvpLlmConfig.setMultiModel(cvpIeMouldPlan.getString("multi_model"));
                } else if ("llm_extract".equals(extractWay)) {
                    cvpLlmConfig.setDocParseModel(cvpIeMouldPlan.getString("doc_extract_model"));
                    cvpLlmConfig.setTextModel(cvpIeMouldPlan.getString("llm"));
                }

                planConfig.setLlmConfig(cvpLlmConfig);
            }

            // The raw value is checked for null first, so a plan without reserved tokens leaves
            // the config value null and the parameter is later omitted.
            Object reserveTokensObj = cvpIeMouldPlan.get("reserve_tokens");
            if (reserveTokensObj != null) {
                planConfig.setReserveTokens(cvpIeMouldPlan.getInt("reserve_tokens"));
            }

            configMap.put(number, planConfig);
        }

        return configMap;
    }

    /**
     * 将附件模板关联的审计要素，转换为快速打造提取方案的参数
     */
    private static Map<String, Object> transAttachTemplate4MouldPlan(DynamicObject attachTemplate, CvpMouldPlanConfig planConfig) {
        Map<String, Object> param = new HashMap<>(16);
        String number = attachTemplate.getString("number");
        param.put("fnumber", DOC_EXTRACT_NUMBER_PREFIX + number);
        param.put("fname", attachTemplate.getString("name"));
        param.put("fdocdescrip", attachTemplate.getString("description"));
        //附件模板number = contract、则为业务A，否则为B
        param.put("fbusinessconfig", "contract".equals(number) ? "A" : "B");
        // 固定为false
        param.put("fcommonextract", false);
        // 使用语言模型提取，固定为true
        param.put("fusellmextract", true);
        // Relies on the caller having set an LLM config. The keys sent follow the same
        // extraction-way branches used when reading existing plans, so a plan that is read and
        // sent back keeps its models.
        CvpLlmConfig llmConfig = planConfig.getLlmConfig();
        // 提取方式
        String extractWay = llmConfig.getExtractWay();
        param.put("fextract_way", extractWay);
        if ("multi_model_extract".equals(extractWay)) {
            // 多模型综合解析模型
            param.put("fmulti_model", llmConfig.getMultiModel());
        } else if ("llm_extract".equals(extractWay)) {
            param.put("fdoc_extract_model", llmConfig.getDocParseModel());
            // 通用大模型的模型类型
            param.put("fllm", llmConfig.getTextModel());
        }
        // 提取页范围
        param.put("fextractpages", attachTemplate.getString("pdfpagescope"));
        // 预留token数，未配置时不传
        if (planConfig.getReserveTokens() != null) {
            param.put("freserve_tokens", planConfig.getReserveTokens());
        }

        DynamicObjectCollection auditElementCollection = attachTemplate.getDynamicObjectCollection("entryentity");
        JSONArray auditElementList = new JSONArray(auditElementCollection.size());
        // Keys are the element number for header fields and "group.element" for table fields;
        // values are the generated plan field keys.
        Map<String, String> fieldMapping = new HashMap<>(auditElementCollection.size());

        // 每个表格分组一个下标
        int tableSeq = 0;
        // The "header" group holds header fields; every other group becomes a table named after
        // its group number.
        Map<String, List<DynamicObject>> groupAuditElementMap = auditElementCollection.stream()
                .collect(Collectors.groupingBy(auditElement -> auditElement.getString("auditelementgroupno")));
        // 未开启印章识别时不传印章分组
        boolean skipSeal = !attachTemplate.getBoolean("issealocr");
        if (skipSeal) {
            // Dropping "sealentry" when seal OCR is off keeps its elements out of the fields and
            // the mapping, and stops that group from taking a table index.
            groupAuditElementMap.remove("sealentry");
        }

        // 跳过篡改结果、篡改描述两个要素
        Set<String> skipAuditElementNos = new HashSet<>(Arrays.asList("tamper_result", "tamper_description"));
        for (Map.Entry<String, List<DynamicObject>> entry : groupAuditElementMap.entrySet()) {
            String groupNo = entry.getKey();
            //默认表头字段，不给表格名
            String tableName = "";
            // 是表格字段的，需要单独给一个表名与字段编号
            if (!"header".equals(groupNo)) {
                tableSeq++;
                tableName = groupNo;
            }

            List<DynamicObject> groupAuditElementList = entry.getValue();
            // Sorting by seq in place fixes each element's position within its group, and that
            // position defines its generated key.
            groupAuditElementList.sort(Comparator.comparingInt(element -> element.getInt("seq")));
            int fieldSeq = 0;
            for (int i = 0; i < groupAuditElementList.size(); i++) {
                DynamicObject groupAuditElement = groupAuditElementList.get(i);
                String auditElementNumber = groupAuditElement.getString("auditelementno");
                if (skipAuditElementNos.contains(auditElementNumber)) {
                    continue;
                }
                // Counts only kept elements, so positions stay contiguous: seq 1, 2, 3 with the
                // second being tamper_result gives positions 1 and 2.
                fieldSeq++;

                // 审计要素替换为提取字段
                JSONObject auditElement = new JSONObject(8);
                auditElement.put("fseq", fieldSeq);
                auditElement.put("fexdescription", groupAuditElement.getString("auditelementdesc"));
                auditElement.put("fextractfield", groupAuditElement.getString("auditelementname"));
                auditElement.put("ffieldtype", 1517513264819398656L);
                auditElement.put("foutput", groupAuditElement.getString("output"));
                auditElement.put("ftablename", tableName);

                if ("".equals(tableName)) {
                    // Example: header element "amount" at position 2 maps to "cf2"; in the second
                    // table group "items", element "qty" at position 1 maps "items.qty" to
                    // "t2.tf1".
                    fieldMapping.put(auditElementNumber, CVP_HEADER_KEY_PREFIX + fieldSeq);
                } else {
                    fieldMapping.put(groupNo + "." + auditElementNumber, CVP_TABLE_PREFIX + tableSeq + "." + CVP_TABLE_KEY_PREFIX + fieldSeq);
                }

                auditElementList.add(auditElement);
            }
        }

        // The mapping travels in the parameters only so that the caller can take it out before the
        // service call.
        param.put(FIELD_MAPPING_KEY, fieldMapping);
        param.put("ffields", auditElementList);

        return param;
    }
}

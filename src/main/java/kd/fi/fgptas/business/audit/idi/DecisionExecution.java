/*
 * Runs one audit check for a bill, either as a prompt call to a large model or as a
 * rule-repository plugin, and caches the outcome in an fgptas_decision record. execute reads the
 * llm flag (set earlier through setLlm) to pick the parameter class and path. It validates the
 * parameters, loads the attachment preprocessing record into modalPre, and reuses the stored
 * decision unless a refresh is asked for or preprocessing is newer. The LLM path builds a bill
 * summary and an attachment summary from the preprocessing entries, optionally filtered to
 * configured JSON field paths. The thread-locals carry raw request and response text back to
 * execute, which saves and clears them.
 */
package kd.fi.fgptas.business.audit.idi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fgptas.business.audit.AuditElementStatus;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.attachtemplate.AuditTemplateUtil;
import kd.fi.fgptas.business.audit.idi.util.ParameterConfig;
import kd.fi.fgptas.business.audit.pojo.AuditElementErrorInfo;
import kd.fi.fgptas.business.enums.ModalPreStatus;
import kd.fi.fgptas.common.helper.DynamicObjectUtil;
import kd.fi.fgptas.common.mock.Service4MockLLMInvoke;
import kd.sdk.fi.fgptas.extpoint.decision.DecisionResultItem;
import kd.sdk.fi.fgptas.extpoint.decision.FGPTASDecisionParam;
import kd.sdk.fi.fgptas.extpoint.decision.HoverContent;
import kd.sdk.fi.fgptas.extpoint.decision.LLMDecisionParam;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoExecutionPlugin;
import kd.sdk.fi.fgptas.extpoint.decision.RuleRepoParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class DecisionExecution {
    private static final Log log = LogFactory.getLog(DecisionExecution.class);
    private static final String RESOURCE = "fi-fgptas-business";

    /**
     * Request text for the current thread, written by executeLLMDecision and read by execute after
     * the check runs. execute removes it in its finally block, so a pooled thread never carries
     * text into a later call. The empty default means nothing is written to the record when no
     * call set it.
     */
    public static final ThreadLocal<String> input = ThreadLocal.withInitial(() -> "");
    /**
     * Raw model response for the current thread, or the response plus a stack trace when parsing
     * fails. The rule plugin path never sets it, so there the plugin's own output_text_tag value
     * is kept.
     */
    public static final ThreadLocal<String> output = ThreadLocal.withInitial(() -> "");


    /**
     * Overwritten by checkModalPreResult on every execute call. The timestamp check,
     * loadAttTemplate and the rule plugin all read it afterwards, so checkModalPreResult must run
     * first.
     */
    protected DynamicObject modalPre;
    /**
     * Picks both the JSON target class and the execution path; it must be set through setLlm
     * before execute.
     */
    protected boolean llm;

    private static final String FALSE = "false";

    public DecisionResultItem execute(String parameterJson){
        log.info("调用参数：{}，上下文用户：{}", parameterJson, RequestContext.get().getCurrUserId());
        FGPTASDecisionParam decisionParam = SerializationUtils.fromJsonString(parameterJson, llm ? LLMDecisionParam.class : RuleRepoParam.class);
        // A zero bill, schema id, blank entity number or blank decision key counts as a
        // misconfigured check and is rejected before any query runs.
        if (decisionParam.getBillId() == 0 || StringUtils.isBlank(decisionParam.getEntityNumber())
                || decisionParam.getSchemaId() == 0 || StringUtils.isBlank(decisionParam.getDecisionPk())) {
            return DecisionResultItem.buildErr(String.format(ResManager.loadKDString("%1$s：检查项配置异常", "DecisionExecution_7", RESOURCE), decisionParam.getDescript()));
        }
        // Besides returning a message, this loads modalPre. A non-empty message means there is no
        // preprocessing record, or preprocessing is still running.
        String checkResult = checkModalPreResult(decisionParam);
        if (StringUtils.isNotEmpty(checkResult)) {
            return DecisionResultItem.buildErr(checkResult);
        }
        //判断是否已经执行过，并且是否需要重新执行
        DynamicObject decision = loadDecision(decisionParam);
        // The preprocessing execution time is preferred, and its modify time is used when no
        // execution time was stored.
        Date compareTime = modalPre.getDate("executetime");
        if (compareTime == null) {
            compareTime = modalPre.getDate("modifytime");
        }
        //要求刷新、无执行记录或预处理结果晚于执行记录时需要重新执行
        boolean needReExecute = decisionParam.isRefresh() || decision == null || compareTime.after(decision.getDate("modifytime"));
        if (needReExecute) {
            try{
                //需要重新执行的功能
                decision = decision != null ? decision : newDecision(parameterJson, decisionParam);

                DecisionResultItem result = llm ? executeLLMDecision((LLMDecisionParam)decisionParam, decision) : executeRuleRepoPlugin((RuleRepoParam)decisionParam, decision);
                String inputString = input.get();
                String outputString = output.get();
                // Blank values are skipped, so the parameter JSON written by newDecision, or the
                // plugin output written during execution, stays in place.
                if (StringUtils.isNotBlank(inputString)) {
                    decision.set("input_text_tag", inputString);
                }
                if (StringUtils.isNotBlank(outputString)) {
                    decision.set("output_text_tag", outputString);
                }
                decision.set("exec_status", result.getStatus());
                decision.set("show_text_tag", result.getShowText());
                decision.set("show_text", decisionParam.getDescript());
                decision.set("traceid", RequestContext.get().getTraceId());
                decision.set("chat_session", result.getRequestId());
                // The record is saved before the returned text is chosen, so the cached path later
                // reads exactly these columns.
                SaveServiceHelper.save(new DynamicObject[]{decision});
                // For LLM checks the visible text is the check description and the model's text
                // moves into the hover content. Rule checks show the plugin's own text.
                if (llm) {
                    result.setShowText(decision.getString("show_text"));
                    result.setHoverContents(buildHoverContents(decision.getString("show_text_tag")));
                } else {
                    result.setShowText(decision.getString("show_text_tag"));
                }
                setLLMParticipateStatus(result, decision);
                return result;
            } finally {
                // Cleared on success and on exception, so the next call on this thread starts from
                // the empty defaults.
                input.remove();
                output.remove();
            }
        }
        //不用重新执行则直接源头返回
        DecisionResultItem result = new DecisionResultItem();
        if (llm) {
            result.setShowText(decision.getString("show_text"));
            result.setHoverContents(buildHoverContents(decision.getString("show_text_tag")));
        }else {
            //通用规则先判断执行状态，成功或告警时返回保存的执行结果
            String execStatus = decision.getString("exec_status");
            // For these statuses output_text_tag holds the serialized plugin result, so the whole
            // item is returned, without setLLMParticipateStatus. For other statuses the column may
            // hold a stack trace, so only the show text is used.
            if ("green".equals(execStatus) || "alarming".equals(execStatus)) {
                String outputTextTag = decision.getString("output_text_tag");
                return SerializationUtils.fromJsonString(outputTextTag, DecisionResultItem.class);
            }else {
                result.setShowText(decision.getString("show_text_tag"));
            }
        }
        result.setStatus(decision.getString("exec_status"));
        setLLMParticipateStatus(result, decision);
        log.info("返回结果：" + SerializationUtils.toJsonString(result));
        return result;
    }

    /**
     * 构建悬浮展示文本
     * @param showTextTag 文本
     * @return List<List<HoverContent>>
     */
    private List<List<HoverContent>> buildHoverContents(String showTextTag) {
        // Returns an empty outer list when the text is blank, or a single group with one text item
        // otherwise.
        List<List<HoverContent>> hoverContents = new ArrayList<>(1);
        if (StringUtils.isNotBlank(showTextTag)) {
            HoverContent hoverContent = new HoverContent(HoverContent.ContentType.TEXT, showTextTag);
            List<HoverContent> list = new ArrayList<>(1);
            list.add(hoverContent);
            hoverContents.add(list);
        }
        return hoverContents;
    }

    /**
     * Loads the rule repository row, instantiates the class named in its plugin column by
     * reflection, and runs it against the preprocessing record.
     */
    private DecisionResultItem executeRuleRepoPlugin(RuleRepoParam parameter, DynamicObject decision) {
        long ruleRepoId = parameter.getRuleRepoId();
        DynamicObject ruleRepo = BusinessDataServiceHelper.loadSingle("fgptas_rule_repo", new QFilter("id", "=", ruleRepoId).toArray());
        if (ruleRepo == null) {
            return DecisionResultItem.buildErr(String.format(ResManager.loadKDString("%1$s：通用检查项不存在", "DecisionExecution_5", RESOURCE), parameter.getDescript()));
        }
        String pluginName = ruleRepo.getString("plugin");
        // This error item stays the result if class loading, instantiation, the cast or process
        // throws. The catch then stores the stack trace instead of the serialized result.
        DecisionResultItem result = DecisionResultItem.buildErr(String.format(ResManager.loadKDString("%1$s：通用检查项执行异常", "DecisionExecution_10", RESOURCE), parameter.getDescript()));
        try {
            Class<?> pluginClass = Class.forName(pluginName);
            // The plugin class needs an accessible no-argument constructor and must implement
            // RuleRepoExecutionPlugin, or the resulting exception lands in the catch below.
            RuleRepoExecutionPlugin plugin = (RuleRepoExecutionPlugin)pluginClass.newInstance();
            result = plugin.process(parameter, ruleRepo, modalPre);
            // This JSON is what the cached path deserializes when the status is green or alarming.
            decision.set("output_text_tag", SerializationUtils.toJsonString(result));
        } catch (Throwable e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            decision.set("output_text_tag", sw.toString());
        }
        return result;
    }

    private DecisionResultItem executeLLMDecision(LLMDecisionParam parameter, DynamicObject decision) {
        // Marks the record as a model check with participation status 5, the highest value
        // setLLMParticipateStatus passes through.
        decision.set("llm", true);
        decision.set("llmparticipatestatus", "5");
        long billId = parameter.getBillId();
        String billType = parameter.getEntityNumber();
        String billSummary = "";
        // Without configured bill fields the bill summary stays empty and the model receives an
        // empty first variable.
        if (parameter.getBillFields() != null) {
            String multiField = String.join(",", parameter.getBillFields());
            billSummary = DynamicObjectUtil.toDisplayName(multiField, billType, billId);
        }
        String attachSummary = null;
        try {
            attachSummary = loadAttTemplate(parameter);
        } catch (KDException e) {
            // Preprocessing error codes thrown by loadAttTemplate become a visible error item.
            // Other KDExceptions propagate, and any other exception becomes the generic parse
            // error.
            if (PreProcessError.contains(e.getErrorCode().getCode())) {
                return DecisionResultItem.buildErr(e.getErrorCode().getMessage());
            }
            throw e;
        } catch (Exception e) {
            return DecisionResultItem.buildErr(ResManager.loadKDString("AI解析异常", "DecisionExecution_1", RESOURCE));
        }
        // An empty summary means no preprocessing entry matched the requested template ids.
        if (StringUtils.isBlank(attachSummary)) {
            log.error("参数：" + SerializationUtils.toJsonString(parameter) + ":审核要素为空");
            return DecisionResultItem.buildErr(ResManager.loadKDString("AI解析异常", "DecisionExecution_1", RESOURCE));
        }
        return executeLLMDecision(billSummary, attachSummary, parameter.getPromptId(), parameter.getRule());
    }

    private DecisionResultItem executeLLMDecision(String billSummary, String attachSummary, long promptId, String rule){
        // This default error stays the result unless errCode is "0". The license error code only
        // replaces its show text, keeping the error status.
        DecisionResultItem result = DecisionResultItem.buildErr(ResManager.loadKDString("大模型调用异常", "DecisionExecution_2", RESOURCE));

        Map<String, String> variableMap = new HashMap<>(8);
        // The prompt variables v1 and v2 carry the bill summary and the attachment summary.
        variableMap.put("v1", billSummary);
        variableMap.put("v2", attachSummary);
        // Used only as the recorded input text; the service call passes the same values
        // separately.
        Object[] params = {promptId, rule, variableMap};

        // Only the prompt number is read; the service is invoked by number, not by id.
        DynamicObject prompt = QueryServiceHelper.queryOne("gai_prompt", "number", new QFilter[] {new QFilter("id", "=", promptId)});
        if (prompt == null) {
            return DecisionResultItem.buildErr(ResManager.loadKDString("未配置提示词", "DecisionExecution_9", RESOURCE));
        }
        Object gptResult = "";
        try{
            String number = prompt.getString("number");
            // The input is set before the call, so it is still recorded if the call throws.
            input.set(SerializationUtils.toJsonString(params));
            gptResult = Service4MockLLMInvoke.invokePromptService(number, rule, variableMap);
            log.info(rule + ", gptcall response:" + gptResult);
            // Round-tripping through fastjson gives uniform map access whatever object type the
            // service returned.
            String llmResultJson = JSON.toJSONString(gptResult);
            JSONObject gptJsonObject = JSON.parseObject(llmResultJson);

            output.set(llmResultJson);
            String errCode = gptJsonObject.getString("errCode");
            if ("0".equals(errCode)) {
                //渲染大模型返回值，并截取其中的JSON部分
                String llmValue = ((Map) gptJsonObject.get("data")).get("llmValue") + "";
                llmValue = FGPTASAuditHelper.renderLLMValue(llmValue);
                // Only the outermost braces are kept. For example, 'Result:
                // {"pass":true,"result":"ok"} done' becomes '{"pass":true,"result":"ok"}'. With no
                // "{" the index is -1 and substring throws, which the catch records while keeping
                // the default error.
                int begin = llmValue.indexOf("{");
                int end = llmValue.lastIndexOf("}");
                llmValue = llmValue.substring(begin, end + 1);

                //转换为智能决策结果
                JSONObject jobj = JSONObject.parseObject(llmValue);
                String text = jobj.getString("result");
                // A missing or non-boolean pass reads as false, which builds a fail result.
                boolean pass = jobj.getBooleanValue("pass");
                String requestId = gptJsonObject.getString("requestId");
                result = pass ? DecisionResultItem.buildSuccess(text, requestId) : DecisionResultItem.buildFail(text, requestId);

            } else if ("ai.gai.50001".equals(errCode)) {
                result.setShowText(ResManager.loadKDString("没有智能审核助手许可", "DecisionExecution_6", RESOURCE));
            }
        } catch (Throwable e){
            log.error("解析llm返回值报错", e);
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            output.set(gptResult + "\n" + sw);
        }
        return result;
    }

    /**
     * Copies the stored participation status into the result as a number from the record, capped
     * at 5. Example: "abc" gives 4, "7" gives 5, "3" gives 3, and a null column leaves the result
     * untouched.
     */
    private static void setLLMParticipateStatus(DecisionResultItem result, DynamicObject decision) {
        if (decision != null) {
            String participateStatus = decision.getString("llmparticipatestatus");
            if (participateStatus != null) {
                //非数字时取4，且不超过5
                int min = Math.min(NumberUtils.toInt(participateStatus, 4), 5);
                result.setLlmParticipateStatus(min + "");
            }
        }
    }

    private DynamicObject loadDecision(FGPTASDecisionParam parameter) {
        // One decision record is identified by bill, decision key, schema and task; newDecision
        // writes the same four values.
        QFilter[] qfs = new QFilter[]{ new QFilter("billid", "=", parameter.getBillId()), new QFilter("did", "=", parameter.getDecisionPk()), new QFilter("schema", "=", parameter.getSchemaId()),
                new QFilter("taskid", "=", parameter.getTaskId())};
        return BusinessDataServiceHelper.loadSingle("fgptas_decision", qfs);
    }

    private DynamicObject newDecision(String parameterJson, FGPTASDecisionParam parameter) {
        // Not saved here; execute saves it after the check has filled in status and text.
        DynamicObject decision = BusinessDataServiceHelper.newDynamicObject("fgptas_decision");
        decision.set("billid", parameter.getBillId());
        decision.set("traceid", RequestContext.get().getTraceId());
        decision.set("input_text_tag", parameterJson);
        decision.set("schema", parameter.getSchemaId());
        decision.set("did", parameter.getDecisionPk());
        decision.set("taskid", parameter.getTaskId());
        return decision;
    }

    private String loadAttTemplate(LLMDecisionParam parameter) {
        // Only preprocessing entries whose template id was requested are used, in the
        // preprocessing entry order.
        Set<Long> templateIds = new HashSet<>(parameter.getTemplateIds());
        //从预处理里取结果
        DynamicObjectCollection entryEntity = modalPre.getDynamicObjectCollection("entryentity");
        List<DynamicObject> targetTemplates = entryEntity.stream().filter(ee -> templateIds.contains(ee.getLong("attachtemplate_id"))).collect(Collectors.toList());
        StringJoiner sj = new StringJoiner("\n");


        //控制参数：未配置检查字段时是否取全部字段
        String checkTemplateFieldsControl = ParameterConfig.getParameterValue("gptAllAttachmentFieldAtNull");

        Map<String,List<String>> checkTemplateMapFields = parameter.getCheckTemplateMapFields();

        for (DynamicObject targetTemplate : targetTemplates) {
            String status = targetTemplate.getString("auditelementstatus");
            //解析未成功的使用通用校验中提供的错误信息
            if (!AuditElementStatus.SUCCESS.getStatus().equals(status) && !AuditElementStatus.NO_STRUCTURED.getStatus().equals(status)) {
                AuditElementErrorInfo errorInfo = null;
                try {
                    String result = targetTemplate.getString("auditelementresult_tag");
                    errorInfo = SerializationUtils.fromJsonString(result, AuditElementErrorInfo.class);
                } catch (Exception e) {
                    //不能反序列化就没有对照的错误明细，需要采用统一的错误明细
                    throw new KDException(new ErrorCode(PreProcessError.AI_PARSER_EXCEPTION.getErrCode(), PreProcessError.AI_PARSER_EXCEPTION.getErrMsg()));
                }
                throw new KDException(new ErrorCode(errorInfo.getErrorCode(), errorInfo.getErrorMsg()));
            }
            // 附件名称-附件模板名称-审核要素
            sj.add(targetTemplate.getString("attachname"));
            sj.add(targetTemplate.getDynamicObject("attachtemplate").getString("name"));
            String result = targetTemplate.getString("auditelementresult_tag");
            // 过滤，只保留配置中规定的字段
            if (checkTemplateMapFields != null && !checkTemplateMapFields.isEmpty()) {
                // The field mapping is keyed by the template id as a string.
                List<String> checkTemplateFields = checkTemplateMapFields.get(targetTemplate.getString("attachtemplate_id"));
                boolean allFields = false;
                //为true或者空接受全部字段
                if(convertParam(checkTemplateFieldsControl) && CollectionUtils.isEmpty(checkTemplateFields)){//检查模板也为空则判断入参 为true或者空的时全部字段
                    allFields = true;
                }
                result = filterResult(result,checkTemplateFields,allFields,status);
            }else{
                // With no field mapping at all, a control value of "false" rejects status 1
                // entries. Status 2 entries pass through unfiltered.
                if(!convertParam(checkTemplateFieldsControl) && AuditElementStatus.SUCCESS.getStatus().equals(status)){
                    //入参为false且 模板为空致使没有检查字段时报错
                    throw new KDException(new ErrorCode(PreProcessError.AUDIT_ELEMENT_EXTRACT_FAILED.getErrCode(), PreProcessError.AUDIT_ELEMENT_EXTRACT_FAILED.getErrMsg()));
                }
            }
            String displayName = AuditTemplateUtil.toDisplayName(result, targetTemplate.getLong("attachtemplate_id"));
            sj.add(displayName);
        }
        return sj.toString();
    }

    /**
     * 'false'（忽略大小写）转换为false，其余为true
     * @param checkTemplateFieldsControl 控制参数值
     * @return <code>true</code>  未配置检查字段时取全部字段
     *         <code>false</code> 只取模板配置的检查字段
     */
    private boolean convertParam(String checkTemplateFieldsControl){
        // A null or missing value counts as true; "FALSE" in any case gives false.
        return !(FALSE.equalsIgnoreCase(checkTemplateFieldsControl));
    }

    /**
     * 过滤，只保留checkTemplateFields中规定的字段
     *
     * @param result 审核要素结果
     * @param checkTemplateFields 检查字段
     * @param allFields 是否取全部字段
     * @param status 审核要素状态
     * @return 过滤后的结果
     */
    public String filterResult(String result, List<String> checkTemplateFields, boolean allFields, String status) {
        log.info("附件要素信息过滤，参数：{},{},{},{}", result, checkTemplateFields, allFields, status);
        if (allFields) {// 取所有字段
            return result;
        }
        if (CollectionUtils.isEmpty(checkTemplateFields)) {//没有检查字段时，状态为1返回空内容
            if (AuditElementStatus.SUCCESS.getStatus().equals(status)) {
                return "";
            }
            return result;
        }
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode jsonNode = filterJson(mapper.readTree(result), checkTemplateFields);
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonNode);
        } catch (JsonProcessingException e) {
            log.error("附件要素信息过滤异常", e);
            return result;
        }
    }

    /*
     * 按字段路径（以.连接）过滤JSON，只保留fields中列出的节点
     */
    protected JsonNode filterJson(JsonNode source, List<String> fields) {
        // Returns a new object holding only the kept paths; the source tree is not modified.
        ObjectNode result = new ObjectMapper().createObjectNode();
        Set<String> fieldSet = new HashSet<>(fields);
        processNode(source, result, fieldSet, Collections.emptyList());
        return result;
    }

    private void processNode(JsonNode source, JsonNode target, Set<String> fields, List<String> parentPath) {
        if (source.isObject()) {
            ObjectNode targetObject = (ObjectNode) target;
            Iterator<Map.Entry<String, JsonNode>> fieldsIter = source.fields();
            while (fieldsIter.hasNext()) {
                Map.Entry<String, JsonNode> entry = fieldsIter.next();
                String fieldName = entry.getKey();
                JsonNode node = entry.getValue();
                List<String> currentPath = new ArrayList<>(parentPath);
                currentPath.add(fieldName);

                String fullPath = String.join(".", currentPath);
                // An exact dotted-path match keeps the whole subtree under that field.
                if (fields.contains(fullPath)) {
                    targetObject.set(fieldName, node);
                } else {
                    // Only arrays are descended when a field does not match. Non-matching objects
                    // and scalars are dropped, so a nested path reaches a field only through
                    // arrays or at the top level. Example:
                    // {"name":"x","items":[{"amt":1,"tax":2}]} with ["name","items.amt"] gives
                    // {"name":"x","items":[{"amt":1}]}.
                    if (node.isArray()) {
                        ArrayNode newTarget = new ObjectMapper().createArrayNode();
                        targetObject.set(fieldName, newTarget);
                        processNode(node, newTarget, fields, currentPath);
                    }
                }
            }
        } else if (source.isArray()) {
            // A top-level array has an object target, so its items are collected under an
            // empty-string key.
            ArrayNode targetArray = target instanceof ArrayNode ? (ArrayNode) target : ((ObjectNode) target).putArray("");
            for (int i = 0; i < source.size(); i++) {
                JsonNode item = source.get(i);
                // Items are matched against the array's own path, with no index added. Scalar
                // items produce empty objects, so the item count is preserved.
                ObjectNode newItem = new ObjectMapper().createObjectNode();
                processNode(item, newItem, fields, parentPath);
                targetArray.add(newItem);
            }
        }
    }

    private String checkModalPreResult(FGPTASDecisionParam decisionParam) {
        QFilter[] qf = new QFilter[]{new QFilter("billid", "=", decisionParam.getBillId()), new QFilter("entityobject", "=", decisionParam.getEntityNumber())};
        // The record is looked up by bill id and entity number.
        modalPre = BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new", qf);
        String description = decisionParam.getDescript();
        if (modalPre == null) {
            return String.format(ResManager.loadKDString("%1$s：无附件预处理结果。", "DecisionExecution_8", RESOURCE), description);
        }
        String statusString = modalPre.getString("status");
        // Only the in-progress status is rejected here. Finished or failed preprocessing
        // continues, and failures are reported per entry by loadAttTemplate.
        if (ModalPreStatus.DOING.getStatus().equals(statusString)) {
            return String.format(ResManager.loadKDString("%1$s：附件要素AI解析中，请稍后刷新重试。", "DecisionExecution_0", RESOURCE), description);
        }
        return null;
    }

    public void setLlm(boolean llm) {
        this.llm = llm;
    }
}

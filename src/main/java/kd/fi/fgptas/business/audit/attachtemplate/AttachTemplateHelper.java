/*
 * Loads attachment templates with their audit elements, renders them as pipe-delimited tables and
 * sends those tables with attachment text to a prompt service, either to classify the attachment
 * or to extract its elements as JSON. Classification runs from getPicTemplateTypeWithGpt or
 * getTxtTemplateTypeWithGpt: the prompt number comes from the single fgptas_audit_init record, and
 * getWaitSelectTemplateList builds the table of enabled templates before getTemplateTypeWithGpt
 * calls the service. Extraction runs from extractPicAndFormatWithGpt or extractTxtAndFormatWithGpt
 * by template id: getTemplateFormatInput builds the element table from
 * getAttachTemplateAuditElementInfo, and the prompt-number overload calls the service and strips
 * the reply with formatJson. Both calls record their elapsed time under one metric and throw
 * KDBizException when the status is not true. The sealentry group is treated apart throughout.
 */
package kd.fi.fgptas.business.audit.attachtemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.idi.util.ParameterConfig;
import kd.fi.fgptas.common.enums.AuditElementFieldType;
import kd.fi.fgptas.common.mock.Service4MockLLMInvoke;

/**
 * All members are static and the class keeps no mutable state, so its methods can be called in any
 * order.
 */
public class AttachTemplateHelper {
    private final static Log log = LogFactory.getLog(AttachTemplateHelper.class);

    /**
     * Group number of seal elements; on its own such a group never counts as extractable content,
     * and getTemplateFormatInput leaves it out of the table.
     */
    private static final String SEAL_GROUP_NO = "sealentry";
    /**
     * Only the group with this number yields head fields; every other group number gets isEntry
     * true.
     */
    private static final String HEADER_GROUP_NUMBER = "header";
    private static final String QUERY_FIELD = "number, name, entryentity.auditelementno, entryentity.auditelementname, " +
            "entryentity.auditelementdesc, entryentity.auditelementgroupno,entryentity.auditelementgroupid,auditelementgroup.id, " +
            "auditelementgroup.fbasedataid.number, auditelementgroup.fbasedataid.name, " +
            "entryentity.fieldtype, entryentity.auditelementdesc, entryentity.output";

    /**
     * 判断当前模板是否需要进行要素提取
     *
     * @param attachTemplate 附件模板
     * @return 是否
     */
    public static boolean needExtractAuditElement(DynamicObject attachTemplate) {
        // A null template is treated as not needing extraction rather than raising an error.
        if (attachTemplate == null) {
            return false;
        }
        if (!attachTemplate.getBoolean("isextract")) {
            // 没有勾选提取按钮，不通过
            return false;
        }
        // Example: if every entry is in sealentry, or there are no entries at all, this is false
        // and the answer falls to issealocr alone; a single element in any other group makes the
        // method return true.
        boolean hasNonSealElement = attachTemplate.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(t -> !SEAL_GROUP_NO.equals(t.getString("auditelementgroupno")));
        if (!hasNonSealElement) {
            // 仅有印章分组的要素，那么只有印章ocr按钮勾选了通过，否则不通过
            return attachTemplate.getBoolean("issealocr");
        }
        return true;
    }

    /**
     * 根据模板ID列表获取模板下的审核字段信息 结构如下：
     * {
     * 模板id: {
     * "number": 模板编码,
     * "name": 模板名称,
     * "details": [
     * {
     * "groupName": 分组名称,
     * "groupNo": 分组编码,
     * "isEntry": 是否分录（分组编码不为header）,
     * "auditElementList": [
     * {
     * "elementNo": 要素编码,
     * "elementName": 要素名称,
     * "fieldType": 字段类型,
     * "elementDesc": 要素描述（仅containsDescAndOutPut为true时）,
     * "elementOutput": 输出要求（仅containsDescAndOutPut为true时）
     * }, ...]
     * }, ...]
     * }, ...
     * }
     *
     * @param attachTemplateIds     模板Id列表
     * @param containsDescAndOutPut 是否包含要素描述和输出要求
     * @return 返回按照上述结构分类的模板信息，模板Id列表为空时返回null
     */
    public static Map<Long, Map<String, Object>> getAttachTemplateAuditElementInfo(Collection<Long> attachTemplateIds, boolean containsDescAndOutPut) {
        // Null or empty ids return null, not an empty map; getTemplateFormatInput checks for that
        // null.
        if (attachTemplateIds == null || attachTemplateIds.size() == 0) {
            return null;
        }
        Map<Long, Map<String, Object>> resultMap = new HashMap<>(attachTemplateIds.size());
        QFilter idFilter = new QFilter("id", "in", attachTemplateIds);
        // Ids with no matching template are simply absent from the result map, so callers must
        // check containsKey.
        DynamicObject[] attachmentTemplateList = BusinessDataServiceHelper.load("fgptas_attachtemplate",
                QUERY_FIELD, new QFilter[]{idFilter});
        for (DynamicObject attachmentTemplate : attachmentTemplateList) {
            Map<String, Object> attachTemplateInfo = new HashMap<>();
            List<Map<String, Object>> groupList = new ArrayList<>(attachmentTemplateList.length);
            // 获取模板基础信息
            String number = attachmentTemplate.getString("number");
            // 根据基础信息取分组信息
            DynamicObjectCollection groupCollection = (DynamicObjectCollection) attachmentTemplate.get("auditelementgroup");
            // 收集分组的信息
            Map<Long, String> groupIdNameMap = groupCollection.stream().collect(Collectors.toMap(dyn -> dyn.getDynamicObject("fbasedataid").getLong("id"), dyn -> dyn.getDynamicObject("fbasedataid").getString("name")));
            // 收集审计要素详情，key为分组id
            DynamicObjectCollection entryEntity = attachmentTemplate.getDynamicObjectCollection("entryentity");
            // Elements are bucketed by group id, and the group name is looked up in groupIdNameMap
            // built from the auditelementgroup collection; Collectors.toMap there throws
            // IllegalStateException if one group id appears twice. Because groupingBy collects
            // into a HashMap, the order of details follows the map's key order, not entry
            // sequence.
            Map<Long, List<DynamicObject>> auditElementGroupList = entryEntity.stream().collect(Collectors.groupingBy(entry -> entry.getLong("auditelementgroupid")));
            for (Map.Entry<Long, List<DynamicObject>> entry : auditElementGroupList.entrySet()) {
                List<DynamicObject> groupAuditElementList = entry.getValue();
                if (groupAuditElementList == null || groupAuditElementList.isEmpty()) {
                    continue;
                }
                // Holds four keys: groupName, groupNo, isEntry and auditElementList.
                Map<String, Object> groupInfo = new HashMap<>(4);
                Long groupId = entry.getKey();
                groupInfo.put("groupName", groupIdNameMap.get(groupId));
                List<Map<String, Object>> auditElementMapList = new ArrayList<>(10);
                for (DynamicObject auditElement : entry.getValue()) {
                    Map<String, Object> element = new HashMap<>();
                    String elementNo = auditElement.getString("auditelementno");
                    String elementName = auditElement.getString("auditelementname");
                    String groupNo = auditElement.getString("auditelementgroupno");
                    element.put("elementNo", elementNo);
                    element.put("elementName", elementName);
                    // The stored fieldtype string is mapped through
                    // AuditElementFieldType.getValueByType before it goes into the map.
                    element.put("fieldType", AuditElementFieldType.getValueByType(auditElement.getString("fieldtype")));
                    // 要求描述和输出
                    if (containsDescAndOutPut) {
                        element.put("elementDesc", auditElement.getString("auditelementdesc"));
                        element.put("elementOutput", auditElement.getString("output"));
                    }
                    // These keys are rewritten for every element, so the last element's group
                    // number wins; for example "header" gives isEntry false and "sealentry" gives
                    // isEntry true.
                    groupInfo.put("groupNo", groupNo);
                    groupInfo.put("isEntry", !HEADER_GROUP_NUMBER.equals(groupNo));
                    auditElementMapList.add(element);
                }
                groupInfo.put("auditElementList", auditElementMapList);
                groupList.add(groupInfo);
            }
            attachTemplateInfo.put("number", number);
            attachTemplateInfo.put("name", attachmentTemplate.getString("name"));
            attachTemplateInfo.put("details", groupList);
            resultMap.put(attachmentTemplate.getLong("id"), attachTemplateInfo);
        }
        return resultMap;
    }

    /**
     * 调用大模型判断附件内容属于哪种附件模板
     *
     * @param promptNumber      查询prompt的唯一编码
     * @param attachInfo        附件内容
     * @param templateList      当前的模板列表清单
     * @return 返回结果：<大模型返回的模板编码，请求id>
     */
    public static Tuple<String, String> getTemplateTypeWithGpt(String promptNumber, String attachInfo, String templateList) throws Exception {
        //请判断以下附件内容属于清单中哪一种附件类型。请注意，输出的结果只能包含附件类型编码。如果附件不属于清单的任何一种，请输出固定编码"999"，不要回复其他内容，只回复编码
        String input = ResManager.loadKDString("请判断以下附件内容属于清单中哪一种附件类型。请注意，输出的结果只能包含附件类型编码。如果附件不属于清单的任何一种，请输出固定编码\"999\"，不要回复其他内容，只回复编码",
                "AttachTemplateHelper_0", "fi-fgptas-business");
        // 设置input默认值
        input = getConfigByDefault("TempTypeGptInput",input);
        // The attachment text and the template table go to invokePromptService as v1 and v2; the
        // instruction text can be replaced through the TempTypeGptInput parameter, read via
        // getConfigByDefault.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("v1", attachInfo);
        paramsMap.put("v2", templateList);
        // 请求大模型接口
        long start = System.currentTimeMillis();
        // The type label separates this classification call from the "extract" call, since both
        // record under fgptas_getKeyElementFormLLM.
        Map<String, String> labels = new HashMap<>(2);
        labels.put("type", "matchTemplate");
        Map<String, Object> invokeResult = Service4MockLLMInvoke.invokePromptService(promptNumber,input, paramsMap);

        // 统计指标
        long cost = System.currentTimeMillis() - start;
        // Cost is the wall time in milliseconds of the invoke call only, recorded with a count of
        // 1.
        ObserveReporter.record("fgptas", "", "fgptas_getKeyElementFormLLM", null, labels, 1, cost);
        log.info("大模型判断附件模板类型结果：" + invokeResult.toString());

        // A missing status counts as failure; a non-Boolean status value would throw
        // ClassCastException on the cast.
        boolean status = invokeResult.get("status") != null &&
                (boolean) invokeResult.get("status");
        if (status) {
            Map<String,Object> dataMap = (Map<String, Object>) invokeResult.get("data");
            // The reply is trimmed so that, for example, " 001\n" yields "001"; the instruction
            // asks for "999" when no template fits, so callers can receive that code.
            String llmValue = ((String) dataMap.get("llmValue")).trim();
            return new Tuple<>(llmValue, (String) invokeResult.get("requestId"));
        } else {
            // The error code comes from PreProcessError.GPT_CALL_EXCEPTION and the message from
            // the result's errMsg entry.
            throw new KDBizException(new ErrorCode(PreProcessError.GPT_CALL_EXCEPTION.getErrCode(),
                    (String) invokeResult.get("errMsg")));
        }
    }


    /**
     * Returns the configured parameter value when it is non-empty and otherwise the given default,
     * so an empty configuration falls back to the built-in text.
     */
    private static String getConfigByDefault(String parameterKey, String input) {
        String output = ParameterConfig.getParameterValue(parameterKey);
        if (StringUtils.isNotEmpty(output)) {
            return output;
        }
        return input;
    }

    /**
     * 根据图片识别出的文字判断附件模板类型
     *
     * @param ocr 图片识别出的文字
     * @return 返回结果：<大模型返回的模板编码，请求id>
     */
    public static Tuple<String, String> getPicTemplateTypeWithGpt(String ocr, String entityNumber) throws Exception {
        // "1" selects the image classification prompt; see getTemplateTypePrompt.
        String promptNumber = getTemplateTypePrompt("1");
        String formatTemplateInput = getWaitSelectTemplateList(entityNumber);
        //调用大模型识别附件类型
        return getTemplateTypeWithGpt(promptNumber, ocr, formatTemplateInput);
    }

    /**
     * 根据文本文件附件的文件名判断附件模板类型
     *
     * @param name 文件名
     * @return 返回结果：<大模型返回的模板编码，请求id>
     */
    public static Tuple<String, String> getTxtTemplateTypeWithGpt(String name, String entityNumber) throws Exception {
        // Any value other than "1" selects the text classification prompt; "2" is used here.
        String promptNumber = getTemplateTypePrompt("2");
        String formatTemplateInput = getWaitSelectTemplateList(entityNumber);
        //调用大模型识别附件类型
        return getTemplateTypeWithGpt(promptNumber, name, formatTemplateInput);
    }

    private static String getTemplateTypePrompt(String fileType) {
        // Only "1" maps to the image field, so every other file type reads
        // prompt_text_clarify.number.
        String tag = "1".equals(fileType) ? "prompt_img_clarify.number" : "prompt_text_clarify.number";
        DynamicObject fgptasAuditInit = QueryServiceHelper.queryOne("fgptas_audit_init",
                tag, null);
        if (fgptasAuditInit != null) {
            return fgptasAuditInit.getString(tag);
        }
        // With no fgptas_audit_init record the prompt number is empty, and that empty number is
        // still passed to the service.
        return "";
    }

    private static String getWaitSelectTemplateList(String entityNumber) {
        // The parameter is read for the fgptas app at the root organization, so it applies to
        // every organization.
        AppParam appParam = new AppParam(AppMetadataCache.getAppInfo("fgptas").getId(), OrgUnitServiceHelper.getRootOrgId());
        Boolean containsDesc = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "containsdesc");
        // An unset parameter counts as false.
        containsDesc = containsDesc != null && containsDesc;
        List<Map<String, String>> templateList = new ArrayList<>();
        if (containsDesc) {
            templateList = getAllTemplateNameAndDescriptionList(entityNumber);
        }else {
            templateList = getAllTemplateNameList(entityNumber);
        }
        // Example without description: "|number|name|\n|---|---|\n|001|Invoice|".
        return formatAllTemplateListInput(templateList, containsDesc);
    }

    /**
     * 提取图片内容并格式化
     *
     * @param promptNumber   查询prompt的唯一编码
     * @param ocr            图片ocr
     * @param templateFormat 模板格式
     * @return 结果：<格式化后的提取内容，请求id>
     */
    public static Tuple<String, String> extractPicAndFormatWithGpt(String promptNumber,String ocr, String templateFormat) {
        // 模板格式为空，则抛提示无法提取
        if (StringUtils.isEmpty(templateFormat)) {
            // Checked before any service call; getTemplateFormatInput returns null for a template
            // with only seal elements, so such a template ends here with EMPTY_TEMPLATE.
            throw new KDBizException(new ErrorCode(PreProcessError.EMPTY_TEMPLATE.getErrCode(),
                    PreProcessError.EMPTY_TEMPLATE.getErrMsg()));
        }
        // The instruction text can be replaced through the formatResultGptInput parameter.
        String input = ResManager.loadKDString("请按照提炼内容提炼并格式化以下附件内容。结果按照json结构输出，其中分录类型信息按照jsonArray结构输出，分录标识作为对象的key。输出只包含json内容。",
                "AttachTemplateHelper_1", "fi-fgptas-business");
        // 设置input默认值
        input = getConfigByDefault("formatResultGptInput",input);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("v1", ocr);
        paramsMap.put("v2", templateFormat);

        // 请求大模型接口
        long start = System.currentTimeMillis();
        // The "extract" label separates this call from classification within the same metric.
        Map<String, String> labels = new HashMap<>(2);
        labels.put("type", "extract");
        Map<String, Object> invokeResult = Service4MockLLMInvoke.invokePromptService(promptNumber, input, paramsMap);
        // 统计指标
        long cost = System.currentTimeMillis() - start;
        ObserveReporter.record("fgptas", "", "fgptas_getKeyElementFormLLM", null, labels, 1, cost);

        boolean status = invokeResult.get("status") != null &&
                (boolean) invokeResult.get("status");

        if (status) {
            Map<String,Object> dataMap = (Map<String, Object>) invokeResult.get("data");
            // Unlike classification, the raw reply is not trimmed; formatJson does the cleaning.
            String llmValue = (String) dataMap.get("llmValue");
            llmValue = formatJson(llmValue); // 格式化处理
            return new Tuple<>(llmValue, (String) invokeResult.get("requestId"));
        } else {
            throw new KDBizException(new ErrorCode(PreProcessError.GPT_CALL_EXCEPTION.getErrCode(),
                    (String) invokeResult.get("errMsg")));
        }
    }

    /**
     * Removes every newline, then takes the body of the first ```json ... ``` fence. Example:
     * "```json\n{\"a\":1}\n```" becomes "{\"a\":1}". With no fence the original input is returned
     * with its newlines kept.
     */
    private static String formatJson(String input) {
        String output = input;
        Pattern p = Pattern.compile("\n");
        Matcher m = p.matcher(input);
        String s = m.replaceAll("");

        // The reluctant (.+?) stops at the first closing fence, so only the first JSON block is
        // kept.
        p = Pattern.compile("```json(.+?)```");
        m = p.matcher(s);
        if (m.find()) {
            output = m.group(1);
        }
        return output;
    }

    /**
     * 大模型提取图片内容并格式化
     *
     * @param ocr        图片ocr内容
     * @param templateId 模板id
     * @return 模板格式化后的内容
     */
    public static Tuple<String, String> extractPicAndFormatWithGpt(String ocr, Long templateId) throws Exception {
        // May return null (seal-only template) or throw when the template does not exist; null
        // leads to EMPTY_TEMPLATE in the next call.
        String formatTemplateInput = getTemplateFormatInput(templateId);
        //调用大模型根据模板提取要素
        DynamicObject fgptasAuditInit = QueryServiceHelper.queryOne("fgptas_audit_init",
                "prompt_img.number", null);
        // A missing init record gives an empty prompt number instead of an exception.
        String promptNumber = fgptasAuditInit == null ? "" : fgptasAuditInit.getString("prompt_img.number");
        return extractPicAndFormatWithGpt(promptNumber, ocr, formatTemplateInput);
    }

    /**
     * 大模型提取文本内容并格式化
     *
     * @param content    文本内容
     * @param templateId 模板id
     * @return 模板格式化后的内容
     */
    public static Tuple<String, String> extractTxtAndFormatWithGpt(String content, Long templateId) throws Exception {
        String formatTemplateInput = getTemplateFormatInput(templateId);
        //调用大模型根据模板提取要素
        DynamicObject fgptasAuditInit = QueryServiceHelper.queryOne("fgptas_audit_init",
                "prompt_text.number", null);
        String promptNumber = fgptasAuditInit == null ? "" : fgptasAuditInit.getString("prompt_text.number");
        // Text extraction reuses the same overload as images; only the prompt number differs.
        return extractPicAndFormatWithGpt(promptNumber, content, formatTemplateInput);
    }

    /**
     * 获取所有的模板名清单列表
     *
     * @param entityNumber 关联单据标识
     * @return 模板名清单列表
     */
    public static List<Map<String, String>> getAllTemplateNameList(String entityNumber) {
        List<Map<String, String>> templateNameList = new ArrayList<>(16);
        String selectField = "number,name";
        String entity = "fgptas_attachtemplate";
        // Only enabled templates are listed.
        QFilter enable = new QFilter("enable", "=", "1");
        // getLinkBillFilter returns null when entityNumber is empty, and that null is passed
        // inside the filter array.
        DynamicObjectCollection data = QueryServiceHelper.query(entity, selectField, new QFilter[]{enable, getLinkBillFilter(entityNumber)});
        for (DynamicObject obj : data) {
            Map<String, String> templateMap = new HashMap<>();
            String number = obj.getString("number");
            String name = obj.getString("name");
            templateMap.put("number", number);
            templateMap.put("name", name);

            templateNameList.add(templateMap);
        }
        return templateNameList;
    }

    /**
     * 获取所有模板名称和描述的清单列表
     *
     * @param entityNumber 关联单据标识
     * @return 模板名称和描述清单列表
     */

    public static List<Map<String, String>> getAllTemplateNameAndDescriptionList(String entityNumber){
        List<Map<String, String>> templateNameAndDescList= new ArrayList<>(16);
        String selectField = "number,name,description";
        String entity = "fgptas_attachtemplate";
        QFilter enable = new QFilter("enable", "=", "1");
        // Same filters as getAllTemplateNameList, with description selected as well.
        DynamicObjectCollection data = QueryServiceHelper.query(entity,selectField,new QFilter[]{enable, getLinkBillFilter(entityNumber)});
        for(DynamicObject obj:data){
            Map<String,String> templateMap = new HashMap<>();
            String number = obj.getString("number");
            String name = obj.getString("name");
            String description = obj.getString("description");
            templateMap.put("number",number);
            templateMap.put("name",name);
            templateMap.put("description",description);
            templateNameAndDescList.add(templateMap);
        }
        return templateNameAndDescList;
    }

    private static QFilter getLinkBillFilter(String entityNumber) {
        QFilter linkBill = null;
        if (StringUtils.isNotEmpty(entityNumber)) {
            // Matches templates with no linked bill or linked to entityNumber; for example,
            // entityNumber "ap_invoice" keeps both general templates and those bound to
            // ap_invoice.
            linkBill = QFilter.isNull("linkbill.fbasedataid").or(new QFilter("linkbill.fbasedataid", "=", entityNumber));
        }
        return linkBill;
    }

    /**
     * 格式化List<Map<String,String>>,为描述字符串
     *
     * @param template     模板清单列表
     * @param containsDesc 是否包含描述列
     * @return 格式化后的String
     */
    public static String formatAllTemplateListInput(List<Map<String, String>> template, boolean containsDesc) {
        // Builds a markdown-style table. With containsDesc the header is
        // "|number|name|description|" with "|---|---|---|"; without it, "|number|name|" with
        // "|---|---|". An empty list yields just these two lines, and a missing map value prints
        // as "null".
        StringBuilder formatBuilder = new StringBuilder();
        formatBuilder.append("|number|name");
        String descOrEmpty = "|";
        String descOrEmptySplit = "|";
        if (containsDesc) {
            descOrEmpty = "|description|";
            descOrEmptySplit = "|---|";
        }
        formatBuilder.append(descOrEmpty);
        formatBuilder.append("\n");
        formatBuilder.append("|---|---");
        formatBuilder.append(descOrEmptySplit);
        for (Map<String, String> map : template) {
            formatBuilder.append("\n");
            String number = map.get("number");
            String name = map.get("name");
            if (containsDesc) {
                String description = map.get("description");
                formatBuilder.append(String.format("|%s|%s|%s|", number, name, description));
            } else {
                formatBuilder.append(String.format("|%s|%s|", number, name));
            }
        }
        return formatBuilder.toString();

    }


    /**
     * Renders a template's elements as a table for the extraction prompt: head fields first, then
     * each entry group's identification row followed by its fields. Returns null when nothing but
     * seal or tamper fields remains.
     */
    public static String getTemplateFormatInput(Long templateId) {
        AppParam appParam = new AppParam(AppMetadataCache.getAppInfo("fgptas").getId(), OrgUnitServiceHelper.getRootOrgId());
        Boolean containsDescAndOutput = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "containsdescandoutput");
        // An unset containsdescandoutput parameter counts as false, which drops the desc and
        // output columns.
        containsDescAndOutput = containsDescAndOutput != null && containsDescAndOutput;
        // 构建附件模板数据结构为表格形式
        Map<Long, Map<String, Object>> result = AttachTemplateHelper.getAttachTemplateAuditElementInfo(Collections.singletonList(templateId), containsDescAndOutput);
        if (result != null && result.containsKey(templateId)) {
            List<Map<String, Object>> details = (List<Map<String, Object>>) result.get(templateId).get("details");
            StringBuilder formatBuilder = new StringBuilder();
            if (containsDescAndOutput) {
                formatBuilder.append("|number|name|type|desc|output|").append("\n");
                formatBuilder.append("|---|---|---|---|---|");
            } else {
                formatBuilder.append("|number|name|type|").append("\n");
                formatBuilder.append("|---|---|---|");
            }
            StringBuilder headBuilder = new StringBuilder();
            StringBuilder entryBuilder = new StringBuilder();
            // Head and entry rows go to separate builders joined at the end, so head rows always
            // come first whatever the order of details.
            for (Map<String, Object> detailMap : details) {
                Boolean isEntry = (Boolean) detailMap.get("isEntry");
                // 非分录
                if (!isEntry) {
                    List<Map<String, String>> headFields = (List<Map<String, String>>) detailMap.get("auditElementList");
                    for (Map<String, String> headFieldMap : headFields) {
                        String number = headFieldMap.get("elementNo");
                        // tamper_result and tamper_description are never sent for extraction.
                        if ("tamper_result".equals(number) || "tamper_description".equals(number)) {
                            continue;
                        }
                        String name = headFieldMap.get("elementName");
                        String type = "head";
                        headBuilder.append("\n");
                        if (containsDescAndOutput) {
                            String desc = headFieldMap.get("elementDesc");
                            String output = headFieldMap.get("elementOutput");
                            headBuilder.append(String.format("|%s|%s|%s|%s|%s|",
                                    number, name, type,
                                    StringUtils.isEmpty(desc) ? "-" : desc,
                                    StringUtils.isEmpty(output) ? "-" : output));
                        } else {
                            headBuilder.append(String.format("|%s|%s|%s|",
                                    number, name, type));
                        }

                    }
                } else {
                    String groupNumber = (String) detailMap.get("groupNo");
                    // The seal group is skipped entirely, including its identification row.
                    if (SEAL_GROUP_NO.equals(groupNumber)) {
                        continue;
                    }
                    entryBuilder.append("\n");
                    // 分录标识
                    String groupName = (String) detailMap.get("groupName");
                    if (containsDescAndOutput) {
                        // The identification row carries the group number and name, the literal
                        // "entry identification" and the literal words "desc" and "output" in
                        // place of real values.
                        entryBuilder.append(String.format("|%s|%s|%s|%s|%s|",
                                groupNumber, groupName, "entry identification",
                                "desc", "output"));
                    } else {
                        entryBuilder.append(String.format("|%s|%s|%s|",
                                groupNumber, groupName, "entry identification"));
                    }
                    List<Map<String, String>> entryFields = (List<Map<String, String>>) detailMap.get("auditElementList");
                    for (Map<String, String> entryFieldMap : entryFields) {
                        String number = entryFieldMap.get("elementNo");
                        String name = entryFieldMap.get("elementName");
                        String type = groupNumber;
                        // Example: group "itementry" splits to "item" and becomes "item entry";
                        // group "goods" has no "entry" and becomes "goods entry".
                        if (!type.contains("entry")) {
                            type += " entry";
                        } else { // 含entry时取其前面的部分
                            type = type.split("entry")[0];
                            type += " entry";
                        }
                        entryBuilder.append("\n");
                        if (containsDescAndOutput) {
                            String desc = entryFieldMap.get("elementDesc");
                            String output = entryFieldMap.get("elementOutput");
                            entryBuilder.append(String.format("|%s|%s|%s|%s|%s|",
                                    number, name, type,
                                    StringUtils.isEmpty(desc) ? "-" : desc,
                                    StringUtils.isEmpty(output) ? "-" : output));
                        } else {
                            entryBuilder.append(String.format("|%s|%s|%s|",
                                    number, name, type));
                        }
                    }
                }
            }
            // 仅包含印章分录，模板不需要提取
            if (headBuilder.length() == 0 && entryBuilder.length() == 0) {
                return null;
            }
            formatBuilder.append(headBuilder).append(entryBuilder);
            return formatBuilder.toString();
        }
        // Reached when the id is null-free but no template with it loads.
        throw new KDBizException("template is not exist, id: " + templateId);
    }

    /**
     * 获取附件模板的列表 已启用的清单
     *
     * @param containsNoCheckTemplate 包含未勾选提取的模版
     * @param containsEmptyTemplate 包含未包含字段模版
     * @return 已启用的附件模板列表
     */
    public static List<DynamicObject> getAttachTemplateList(boolean containsNoCheckTemplate,boolean containsEmptyTemplate) {
        // Loads every enabled template with its elements and settings, then filters in memory by
        // the two flags.
        DynamicObject[] needSyncAttachTemplates = BusinessDataServiceHelper.load("fgptas_attachtemplate",
                "number,name," +
                        "entryentity.seq," +
                        "entryentity.auditelementno," +
                        "entryentity.auditelementname," +
                        "entryentity.fieldtype," +
                        "entryentity.auditelementdesc," +
                        "entryentity.output," +
                        "entryentity.auditelementgroupno," +
                        "filetype," +
                        "linkbill," +
                        "description," +
                        "issealocr," +
                        "isextract," +
                        "pdfpagescope," +
                        "excelhaspic",
                new QFilter[]{new QFilter("enable", "=", "1")});
        List<DynamicObject> resultList = new ArrayList<>(needSyncAttachTemplates.length);
        for (DynamicObject attachTemplate : needSyncAttachTemplates) {
            boolean checkPass = true;
            // Rejects a template with neither issealocr set nor any element outside sealentry, as
            // needExtractAuditElement does.
            if (!containsEmptyTemplate) {
                // 不允许是空模版
                DynamicObjectCollection auditElementEntry = attachTemplate.getDynamicObjectCollection("entryentity");
                boolean isSealOcr = attachTemplate.getBoolean("issealocr");
                boolean hasAnyOtherAuditElement =
                        auditElementEntry.stream().anyMatch(entry -> !SEAL_GROUP_NO.equals(entry.getString("auditelementgroupno")));
                if (!isSealOcr && !hasAnyOtherAuditElement) {
                    checkPass = false;
                }
            }

            // Example: a template with isextract unchecked but issealocr checked passes the empty
            // check yet is dropped here when containsNoCheckTemplate is false.
            if (checkPass && !containsNoCheckTemplate){
                checkPass = attachTemplate.getBoolean("isextract");
            }

            if (checkPass) {
                resultList.add(attachTemplate);
            }
        }
        return resultList;
    }
}

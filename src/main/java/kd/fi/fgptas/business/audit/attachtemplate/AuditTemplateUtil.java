/*
 * Turns an audit-element result, a JSON object keyed by element codes, into a JSON string keyed by
 * display names, using the audit-element definition of a single attach template. The template's
 * "details" groups are split into two kinds: header elements, which go into one flat code-to-name
 * map, and entry groups, which each get their own field map. Plain values are renamed through the
 * header map. Array values are treated as entry rows, and both the group key and each row's field
 * keys are renamed. When template info is missing, the input is empty or the input is not valid
 * JSON, the input is returned unchanged.
 */
package kd.fi.fgptas.business.audit.attachtemplate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AuditTemplateUtil {

    public static String toDisplayName(String auditElementResult, long attachTemplateId) {
        Map<Long, Map<String, Object>> attachTemplateAuditElementInfo = AttachTemplateHelper.getAttachTemplateAuditElementInfo(
                Collections.singletonList(attachTemplateId), false);
        if (attachTemplateAuditElementInfo == null || attachTemplateAuditElementInfo.isEmpty()) {
            return auditElementResult;
        }
        // The helper's result is keyed by template id, so a result that lacks this id is handled
        // the same way as no info at all.
        Map<String, Object> auditElementMap = attachTemplateAuditElementInfo.get(attachTemplateId);
        if (auditElementMap == null) {
            return auditElementResult;
        }
        // This check runs after the template lookup, so the helper is still queried even when the
        // input is empty.
        if (StringUtils.isEmpty(auditElementResult)) {
            return auditElementResult;
        }
        JSONObject auditElement;
        try {
            auditElement = JSONObject.parseObject(auditElementResult);
        } catch (JSONException e) {
            return auditElementResult;
        }

        // 将元素编码转变为元素名
        Map<String, String> elementNoToName =  new HashMap<>(16);
        // Each entry group keeps its own field map, so a field code in one group never clashes
        // with the same code in another group or among the header elements.
        Map<String,Map<String,String>> entryElementNoToName = new HashMap<>(4);
        // entry编码转分录名
        Map<String,String> groupNoToName = new HashMap<>(4);
        List<Map<String, Object>> details = (List<Map<String, Object>>)auditElementMap.get("details");
        // Groups flagged isEntry fill the group-name map and a per-group field map; every other
        // group is merged into the single header map, where a repeated elementNo overwrites the
        // earlier name.
        for (Map<String, Object> groupInfo : details) {
            boolean isEntry = (Boolean)groupInfo.get("isEntry");
            List<Map<String, Object>> auditElementList = (List<Map<String, Object>>)groupInfo.get("auditElementList");
            if (isEntry) {
                String groupNo = (String)groupInfo.get("groupNo");
                String groupName = (String)groupInfo.get("groupName");
                groupNoToName.put(groupNo, groupName);
                Map<String, String> fieldMap = new HashMap<>(auditElementList.size());
                for (Map<String, Object> element : auditElementList) {
                    fieldMap.put((String)element.get("elementNo"),(String)element.get("elementName"));
                }
                entryElementNoToName.put(groupNo,fieldMap);
            } else {
                for (Map<String, Object> element : auditElementList) {
                    elementNoToName.put((String)element.get("elementNo"),(String)element.get("elementName"));
                }
            }
        }

        JSONObject display = new JSONObject();

        for (String key : auditElement.keySet()) {
            Object value = auditElement.get(key);
            // An array value is read as entry rows, and its key is looked up as a group code; an
            // unknown group keeps its code as the output key.
            if (value instanceof JSONArray) {
                String groupName = groupNoToName.getOrDefault(key, key);
                Map<String, String> fieldMap = entryElementNoToName.get(key);
                JSONArray entryElement = (JSONArray)value;
                JSONArray formatArray = new JSONArray();
                for (int i = 0; i < entryElement.size(); i++) {
                    JSONObject elementResult = entryElement.getJSONObject(i);
                    JSONObject formatResult = new JSONObject();
                    for (String fieldNo : elementResult.keySet()) {
                        // A null fieldMap means the group code was not in the template, so every
                        // field code in the row is kept as is.
                        String fieldName = fieldMap != null ? fieldMap.getOrDefault(fieldNo, fieldNo) : fieldNo;
                        String llmValue = elementResult.getString(fieldNo);
                        // A value equal to its own display name is blanked: with code inv_no named
                        // "Invoice No" and value "Invoice No", the output is "Invoice No": "".
                        if (fieldName.equals(llmValue) || llmValue == null) {
                            llmValue = "";
                        }
                        formatResult.put(fieldName, llmValue);
                    }
                    formatArray.add(formatResult);
                }
                // If two codes resolve to the same display name, the later one in iteration order
                // overwrites the earlier one in the output.
                display.put(groupName, formatArray);
            } else {
                String elementName = elementNoToName.getOrDefault(key, key);
                // getString gives the string form of non-string values such as numbers, and a
                // missing value becomes an empty string.
                String actualValue = auditElement.getString(key);
                if(elementName.equals(actualValue) || actualValue == null ) {
                    actualValue = "";
                }
                display.put(elementName, actualValue);
            }
        }
        return display.toJSONString();
    }
}

/*
 * Stand-in for the host platform's large-model prompt service. It answers from the prompt
 * variables instead of a model, telling three kinds of request apart by v2: a template list
 * "|number|name|...", an element table "|number|name|type|...", or anything else, a decision
 * over the bill summary v1 and the attachment summary v2.
 */
package kd.bos.host.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Calls a prompt (entity gai_prompt) with an instruction and the variables v1 and v2.
 */
public class GaiPromptService {

    private static final Log log = LogFactory.getLog(GaiPromptService.class);

    /**
     * Calls the prompt with the given id. See syncCallByNumber for the reply.
     */
    public static Map<String, Object> syncCall(long promptId, String instruction, Map<String, String> variables) {
        return call("id", promptId, instruction, variables);
    }

    /**
     * Calls the prompt with the given number. The reply holds status (Boolean), errCode ("0" on
     * success), errMsg, data.llmValue (the answer) and requestId. An unknown prompt gives status
     * false and errCode "ai.gai.40004".
     */
    public static Map<String, Object> syncCallByNumber(String promptNumber, String instruction, Map<String, String> variables) {
        return call("number", promptNumber, instruction, variables);
    }

    private static Map<String, Object> call(String key, Object promptKey, String instruction, Map<String, String> variables) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("requestId", UUID.randomUUID().toString());
        DynamicObject prompt = QueryServiceHelper.queryOne("gai_prompt", "id,number", new QFilter[]{new QFilter(key, "=", promptKey)});
        if (prompt == null) {
            reply.put("status", false);
            reply.put("errCode", "ai.gai.40004");
            reply.put("errMsg", "prompt not found: " + key + " " + promptKey);
            return reply;
        }
        String v1 = variables == null || variables.get("v1") == null ? "" : variables.get("v1");
        String v2 = variables == null || variables.get("v2") == null ? "" : variables.get("v2").trim();
        String answer;
        if (v2.startsWith("|number|name|type|")) {
            answer = extract(v1, v2);
        } else if (v2.startsWith("|number|name|")) {
            answer = classify(v1, v2);
        } else {
            answer = decide(v1, v2);
        }
        log.info("prompt {} ({}): {}", prompt.getString("number"), instruction, answer);
        Map<String, Object> data = new HashMap<>();
        data.put("llmValue", answer);
        reply.put("status", true);
        reply.put("errCode", "0");
        reply.put("errMsg", "");
        reply.put("data", data);
        return reply;
    }

    /**
     * Number of the first listed template whose name occurs in the text, else "999".
     */
    private static String classify(String text, String templateList) {
        for (String[] row : rows(templateList)) {
            if (row.length > 2 && !row[2].isEmpty() && text.contains(row[2])) {
                return row[1];
            }
        }
        return "999";
    }

    /**
     * A ```json block with the value of each head element, and an array of rows for each entry
     * group, taken from the text's "name: value" lines; the n-th row takes the n-th value of each
     * field.
     */
    private static String extract(String text, String elementTable) {
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Map<String, List<String>>> groups = new LinkedHashMap<>();
        Map<String, List<String>> group = null;
        for (String[] row : rows(elementTable)) {
            if (row.length < 4) {
                continue;
            }
            String type = row[3];
            if ("head".equals(type)) {
                List<String> values = fieldValues(text, row[2]);
                result.put(row[1], values.isEmpty() ? "" : values.get(0));
            } else if ("entry identification".equals(type)) {
                group = new LinkedHashMap<>();
                groups.put(row[1], group);
                result.put(row[1], null);
            } else if (group != null) {
                group.put(row[1], fieldValues(text, row[2]));
            }
        }
        groups.forEach((groupNumber, fields) -> result.put(groupNumber, entryRows(fields)));
        return "```json\n" + JSON.toJSONString(result) + "\n```";
    }

    /**
     * Rows of an entry group from the values of each field: the n-th row holds the n-th values.
     */
    static List<Map<String, String>> entryRows(Map<String, List<String>> fields) {
        int count = fields.values().stream().mapToInt(List::size).max().orElse(0);
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Map<String, String> row = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> field : fields.entrySet()) {
                List<String> values = field.getValue();
                row.put(field.getKey(), i < values.size() ? values.get(i) : "");
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * {"pass": true|false, "result": text}: pass when every value of the bill summary's
     * "name: value" lines occurs in the attachment summary.
     */
    private static String decide(String billSummary, String attachSummary) {
        StringJoiner missing = new StringJoiner("; ");
        for (String line : billSummary.split("\\r?\\n")) {
            String[] nameValue = line.split("[:：]", 2);
            String value = nameValue.length == 2 ? nameValue[1].trim() : "";
            if (!value.isEmpty() && !attachSummary.contains(value)) {
                missing.add(nameValue[0].trim() + " " + value);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("pass", missing.length() == 0);
        result.put("result", missing.length() == 0 ? "All bill values are found in the attachments."
                : "Not found in the attachments: " + missing);
        return JSON.toJSONString(result);
    }

    /**
     * Values of "name: value" (or "name：value") in text, in order: the name not preceded by a
     * letter or digit, the value running to the end of the line or to ";", "|" or a quote, so that
     * lines inside JSON strings (OCR replies) and the knowledge-base search lines are read too, and
     * so are the JSON fields of recognised invoices ("name":"value", "name":[{"word":"value"}]).
     */
    static List<String> fieldValues(String text, String name) {
        List<String> values = new ArrayList<>();
        if (name.isEmpty()) {
            return values;
        }
        Matcher m = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(name) + "\"?[ \\t]*[:：](?:\\[\\{\"word\":)?\"?([^\\r\\n;|\"]*)").matcher(text);
        while (m.find()) {
            values.add(m.group(1).trim());
        }
        return values;
    }

    /**
     * Data rows of a markdown table, each split at "|" (cell 1 is the first column), trimmed;
     * the header and separator lines are skipped.
     */
    private static List<String[]> rows(String table) {
        List<String[]> rows = new ArrayList<>();
        String[] lines = table.split("\\r?\\n");
        for (int i = 2; i < lines.length; i++) {
            String[] cells = lines[i].trim().split("\\|", -1);
            for (int c = 0; c < cells.length; c++) {
                cells[c] = cells[c].trim();
            }
            rows.add(cells);
        }
        return rows;
    }
}

/*
 * Parameters of a decision check made by the large model: the prompt and rule, the bill fields
 * for the bill summary, and the attachment templates (with their fields, keyed by template id as
 * text) for the attachment summary.
 */
package kd.sdk.fi.fgptas.extpoint.decision;

import java.util.List;
import java.util.Map;

/**
 * 大模型检查项参数
 */
public class LLMDecisionParam extends FGPTASDecisionParam {

    private long promptId;

    private String rule;

    private List<String> billFields;

    private List<Long> templateIds;

    private Map<String, List<String>> checkTemplateMapFields;

    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public List<String> getBillFields() {
        return billFields;
    }

    public void setBillFields(List<String> billFields) {
        this.billFields = billFields;
    }

    public List<Long> getTemplateIds() {
        return templateIds;
    }

    public void setTemplateIds(List<Long> templateIds) {
        this.templateIds = templateIds;
    }

    public Map<String, List<String>> getCheckTemplateMapFields() {
        return checkTemplateMapFields;
    }

    public void setCheckTemplateMapFields(Map<String, List<String>> checkTemplateMapFields) {
        this.checkTemplateMapFields = checkTemplateMapFields;
    }
}

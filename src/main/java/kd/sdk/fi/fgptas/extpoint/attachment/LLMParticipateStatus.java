/*
 * How far the large model took part in preprocessing one attachment; the code is kept in the
 * entry field llmparticipatestatus. Decision records keep the same field as a number above these
 * stages: 5 for a model decision, and 4 is read when it holds no number.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 大模型参与状态
 */
public enum LLMParticipateStatus {

    /**
     * 大模型未参与
     */
    NONE("0"),

    /**
     * 大模型匹配附件模板
     */
    MATCH_TEMPLATE("1"),

    /**
     * 大模型提取审核要素
     */
    EXTRACT_AUDIT_ELEMENT("2"),

    /**
     * 大模型匹配附件模板并提取审核要素
     */
    ALL("3");

    private final String status;

    LLMParticipateStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}

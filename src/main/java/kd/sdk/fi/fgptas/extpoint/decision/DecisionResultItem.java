/*
 * Result of one decision check. The status is "green" (passed), "alarming" (not passed), "error"
 * (the check could not run) or "miss" (the check does not apply); the factories set it. A rule
 * check's result is kept as JSON in fgptas_decision and read back, so it is a plain bean.
 */
package kd.sdk.fi.fgptas.extpoint.decision;

import java.util.List;

/**
 * 检查项结果
 */
public class DecisionResultItem {

    private static final String SUCCESS = "green";
    private static final String FAIL = "alarming";
    private static final String ERR = "error";
    private static final String MISS = "miss";

    private String status;

    private String showText;

    private String requestId;

    private List<List<HoverContent>> hoverContents;

    private String[] fileNames;

    private String llmParticipateStatus;

    private static DecisionResultItem build(String status, String showText, String requestId) {
        DecisionResultItem item = new DecisionResultItem();
        item.status = status;
        item.showText = showText;
        item.requestId = requestId;
        return item;
    }

    /**
     * 检查通过
     */
    public static DecisionResultItem buildSuccess(String showText) {
        return build(SUCCESS, showText, null);
    }

    /**
     * 检查通过，带大模型请求id
     */
    public static DecisionResultItem buildSuccess(String showText, String requestId) {
        return build(SUCCESS, showText, requestId);
    }

    /**
     * 检查不通过
     */
    public static DecisionResultItem buildFail(String showText) {
        return build(FAIL, showText, null);
    }

    /**
     * 检查不通过，带大模型请求id
     */
    public static DecisionResultItem buildFail(String showText, String requestId) {
        return build(FAIL, showText, requestId);
    }

    /**
     * 检查异常
     */
    public static DecisionResultItem buildErr(String showText) {
        return build(ERR, showText, null);
    }

    /**
     * 未命中检查项
     */
    public static DecisionResultItem buildMiss(String showText) {
        return build(MISS, showText, null);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    /**
     * Request id of the large model call, kept as the decision's chat session.
     */
    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public List<List<HoverContent>> getHoverContents() {
        return hoverContents;
    }

    public void setHoverContents(List<List<HoverContent>> hoverContents) {
        this.hoverContents = hoverContents;
    }

    /**
     * Names (or other details) of the items behind the result, e.g. the failing attachments.
     */
    public String[] getFileNames() {
        return fileNames;
    }

    public void setFileNames(String[] fileNames) {
        this.fileNames = fileNames;
    }

    /**
     * How far the large model took part, as a number up to 5 (5: decided by the model).
     */
    public String getLlmParticipateStatus() {
        return llmParticipateStatus;
    }

    public void setLlmParticipateStatus(String llmParticipateStatus) {
        this.llmParticipateStatus = llmParticipateStatus;
    }
}

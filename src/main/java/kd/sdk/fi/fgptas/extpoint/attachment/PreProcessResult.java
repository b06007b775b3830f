/*
 * Result of IAttachPicturePreProcess for one picture: the matched template, the extraction
 * response, how far the large model took part, and the request ids and times (ms) of the model
 * calls.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 图片附件前处理结果
 */
public class PreProcessResult {

    /**
     * Boxed so it can stay null, which is what IMatchAttachTemplate.match gives when no template
     * matches.
     */
    private Long attachTemplateId;

    /**
     * Request id of the large-model call that matched the template, as carried in the prompt
     * service reply's requestId; extractRequestId holds the same for the extraction call.
     */
    private String templateRequestId;

    private String extractRequestId;

    /**
     * Milliseconds held as int: the largest value, 2147483647, is about 24.8 days, and both costs
     * read 0 until set.
     */
    private int matchTemplateCost;

    private int extractAuditElementCost;

    /**
     * Holds the extracted element JSON in data, or errCode and errMsg when extraction failed.
     */
    private AuditElementParseResponse auditElementParseResponse;

    /**
     * Null until set; its status code, "0" to "3", is what the entry field llmparticipatestatus
     * keeps.
     */
    private LLMParticipateStatus llmParticipateStatus;

    public Long getAttachTemplateId() {
        return attachTemplateId;
    }

    public void setAttachTemplateId(Long attachTemplateId) {
        this.attachTemplateId = attachTemplateId;
    }

    public String getTemplateRequestId() {
        return templateRequestId;
    }

    public void setTemplateRequestId(String templateRequestId) {
        this.templateRequestId = templateRequestId;
    }

    public String getExtractRequestId() {
        return extractRequestId;
    }

    public void setExtractRequestId(String extractRequestId) {
        this.extractRequestId = extractRequestId;
    }

    public int getMatchTemplateCost() {
        return matchTemplateCost;
    }

    public void setMatchTemplateCost(int matchTemplateCost) {
        this.matchTemplateCost = matchTemplateCost;
    }

    public int getExtractAuditElementCost() {
        return extractAuditElementCost;
    }

    public void setExtractAuditElementCost(int extractAuditElementCost) {
        this.extractAuditElementCost = extractAuditElementCost;
    }

    public AuditElementParseResponse getAuditElementParseResponse() {
        return auditElementParseResponse;
    }

    public void setAuditElementParseResponse(AuditElementParseResponse auditElementParseResponse) {
        this.auditElementParseResponse = auditElementParseResponse;
    }

    public LLMParticipateStatus getLlmParticipateStatus() {
        return llmParticipateStatus;
    }

    public void setLlmParticipateStatus(LLMParticipateStatus llmParticipateStatus) {
        this.llmParticipateStatus = llmParticipateStatus;
    }
}

/*
 * Mutable holder for the extraction way and the model identifiers. CvpClassify.setLlmConfig reads
 * the extraction way and the document parse, text and multimodal models, and CvpSyncHelper.syncCvp
 * falls back to a stored config when given null.
 */
package kd.fi.fgptas.business.audit.cvp.pojo;

/**
 * 视觉识别服务大模型(文档分析模型、大模型、多模态模型）
 */
public class CvpLlmConfig {
    /**
     * CvpClassify.setLlmConfig recognises "multi_model_extract" and "llm_extract"; other values
     * give no LLM type.
     */
    private String extractWay;
    private String multiModel;
    private String docParseModel;
    private String textModel;
    private String llmNumber;

    public CvpLlmConfig(String extractWay) {
        this.extractWay = extractWay;
    }

    /**
     * All fields stay null until set, including the extraction way.
     */
    public CvpLlmConfig() {
    }

    public String getExtractWay() {
        return extractWay;
    }

    public void setExtractWay(String extractWay) {
        this.extractWay = extractWay;
    }

    public String getMultiModel() {
        return multiModel;
    }

    public void setMultiModel(String multiModel) {
        this.multiModel = multiModel;
    }

    public String getDocParseModel() {
        return docParseModel;
    }

    public void setDocParseModel(String docParseModel) {
        this.docParseModel = docParseModel;
    }

    public String getTextModel() {
        return textModel;
    }

    public void setTextModel(String textModel) {
        this.textModel = textModel;
    }

    public String getLlmNumber() {
        return llmNumber;
    }

    public void setLlmNumber(String llmNumber) {
        this.llmNumber = llmNumber;
    }

    @Override
    public String toString() {
        return "CvpLlmConfig{" +
                "extractWay='" + extractWay + '\'' +
                ", multiModel='" + multiModel + '\'' +
                ", docParseModel='" + docParseModel + '\'' +
                ", textModel='" + textModel + '\'' +
                ", llmNumber='" + llmNumber + '\'' +
                '}';
    }
}

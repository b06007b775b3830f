/*
 * Describes one attachment template inside a CvpClassify, built from an AttachTemplateBaseInfo:
 * the template name and description, plus an extraction reference when the template needs
 * extraction.
 */
package kd.fi.fgptas.business.audit.cvp.pojo;

public class CvpClassifyTemplate {
    private String llmDocType;
    private String llmDeclare;
    /**
     * Defaults to empty rather than null, so a template without extraction yields "" for both type
     * and number.
     */
    private String llmTempType = "";
    private String llmTempNum = "";

    public CvpClassifyTemplate(AttachTemplateBaseInfo attachTemplateBaseInfo) {
        this.llmDocType = attachTemplateBaseInfo.getName();
        this.llmDeclare = attachTemplateBaseInfo.getDescription();
        // For a template numbered T01 that needs extraction, this gives type "ie" and number
        // "IDI_T01".
        if (attachTemplateBaseInfo.isNeedExtract()) {
            this.llmTempType = "ie";
            this.llmTempNum = "IDI_" + attachTemplateBaseInfo.getNumber();
        }
    }

    public String getLlmDocType() {
        return llmDocType;
    }

    public String getLlmDeclare() {
        return llmDeclare;
    }

    public String getLlmTempType() {
        return llmTempType;
    }

    public String getLlmTempNum() {
        return llmTempNum;
    }

    @Override
    public String toString() {
        return "CvpClassifyTemplate{" +
                "llmDocType='" + llmDocType + '\'' +
                ", llmDeclare='" + llmDeclare + '\'' +
                ", llmTempType='" + llmTempType + '\'' +
                ", llmTempNum='" + llmTempNum + '\'' +
                '}';
    }
}

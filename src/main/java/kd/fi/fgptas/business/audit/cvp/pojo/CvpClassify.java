/*
 * Builds one document classification for the visual recognition service. Number and name come from
 * the constructor, and model settings are copied from a CvpLlmConfig by setLlmConfig. Each
 * attachment template is appended through addTemplateInfo as a CvpClassifyTemplate. Setters exist
 * only for the LLM number, Excel image reclassification and supportmix.
 */
package kd.fi.fgptas.business.audit.cvp.pojo;

import java.util.ArrayList;
import java.util.List;

public class CvpClassify {
    private String clsNumber;
    private String clsName;
    /**
     * Always the empty string; there is no setter.
     */
    private String desc = "";
    /**
     * Fixed at "3" for every instance; there is no setter.
     */
    private String clsMethod = "3";
    private String clsLlmType;
    private String clsFileExtractModel;
    private String clsLlmNumber;
    private String clsMultiLlmNumber;
    private boolean enableExcelImageReclassification;
    private boolean supportmix;
    private List<CvpClassifyTemplate> templateInfos;

    public CvpClassify(String clsNumber, String clsName) {
        this.clsNumber = clsNumber;
        this.clsName = clsName;
    }

    /**
     * 设置视觉识别服务大模型(文档分析模型、大模型、多模态模型）
     */
    public void setLlmConfig(CvpLlmConfig cvpLlmConfig) {
        // "multi_model_extract" maps to "multimodal_model" and "llm_extract" to "text_model". Any
        // other value leaves clsLlmType as it was, which is null on a fresh instance.
        String extractWay = cvpLlmConfig.getExtractWay();
        if ("multi_model_extract".equals(extractWay)) {
            this.clsLlmType = "multimodal_model";
        } else if ("llm_extract".equals(extractWay)) {
            this.clsLlmType = "text_model";
        }

        // These three are copied whatever the extraction way, so both the text and multimodal
        // model numbers are carried. setClsLlmNumber can replace the text model afterwards. The
        // argument must not be null.
        this.clsFileExtractModel = cvpLlmConfig.getDocParseModel();
        this.clsLlmNumber = cvpLlmConfig.getTextModel();
        this.clsMultiLlmNumber = cvpLlmConfig.getMultiModel();
    }

    /**
     * 添加CvpClassifyTemplate信息
     */
    public void addTemplateInfo(AttachTemplateBaseInfo attachTemplateBaseInfo) {
        // Created on first add, so getTemplateInfos returns null for a classification with no
        // templates and the live list afterwards.
        if (templateInfos == null)
            this.templateInfos = new ArrayList<>();
        templateInfos.add(new CvpClassifyTemplate(attachTemplateBaseInfo));
    }

    public String getClsNumber() {
        return clsNumber;
    }

    public String getClsName() {
        return clsName;
    }

    public String getDesc() {
        return desc;
    }

    public String getClsMethod() {
        return clsMethod;
    }

    public String getClsLlmType() {
        return clsLlmType;
    }

    public String getClsFileExtractModel() {
        return clsFileExtractModel;
    }

    public String getClsLlmNumber() {
        return clsLlmNumber;
    }

    public void setClsLlmNumber(String clsLlmNumber) {
        this.clsLlmNumber = clsLlmNumber;
    }

    public String getClsMultiLlmNumber() {
        return clsMultiLlmNumber;
    }

    public List<CvpClassifyTemplate> getTemplateInfos() {
        return templateInfos;
    }

    public boolean isEnableExcelImageReclassification() {
        return enableExcelImageReclassification;
    }

    public void setEnableExcelImageReclassification(boolean enableExcelImageReclassification) {
        this.enableExcelImageReclassification = enableExcelImageReclassification;
    }

    public boolean isSupportmix() {
        return supportmix;
    }

    public void setSupportmix(boolean supportmix) {
        this.supportmix = supportmix;
    }

    @Override
    public String toString() {
        // Includes each nested template through its own toString.
        return "CvpClassify{" +
                "clsNumber='" + clsNumber + '\'' +
                ", clsName='" + clsName + '\'' +
                ", desc='" + desc + '\'' +
                ", clsMethod='" + clsMethod + '\'' +
                ", clsLlmType='" + clsLlmType + '\'' +
                ", clsFileExtractModel='" + clsFileExtractModel + '\'' +
                ", clsLlmNumber='" + clsLlmNumber + '\'' +
                ", clsMultiLlmNumber='" + clsMultiLlmNumber + '\'' +
                ", enableExcelImageReclassification=" + enableExcelImageReclassification +
                ", supportmix=" + supportmix +
                ", templateInfos=" + templateInfos +
                '}';
    }
}

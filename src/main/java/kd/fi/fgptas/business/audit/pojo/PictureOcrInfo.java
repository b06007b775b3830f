/*
 * Holds the result of OCR on one picture: a flag for whether it is a general result, plus two
 * fastjson objects with the OCR detail and a multiple-result payload. Instances are filled either
 * through the full constructor or through the setters after the empty constructor.
 */
package kd.fi.fgptas.business.audit.pojo;

import com.alibaba.fastjson.JSONObject;

public class PictureOcrInfo {

    private boolean isGeneralResult;

    private JSONObject ocrDetail;

    private JSONObject multipleResult;

    public PictureOcrInfo(){

    }

    /**
     * Keeps the given JSONObject references, so later changes to those mutable objects show
     * through this instance.
     */
    public PictureOcrInfo(boolean isGeneralResult,JSONObject ocrDetail,JSONObject multipleResult){
        this.isGeneralResult = isGeneralResult;
        this.ocrDetail = ocrDetail;
        this.multipleResult = multipleResult;
    }

    public boolean isGeneralResult() {
        return isGeneralResult;
    }

    /**
     * Named setIsGeneralResult while the getter is isGeneralResult(), so code that pairs setters
     * with getters by name sees them as different properties.
     */
    public void setIsGeneralResult(boolean generalResult) {
        isGeneralResult = generalResult;
    }

    public JSONObject getOcrDetail() {
        return ocrDetail;
    }

    public void setOcrDetail(JSONObject ocrDetail) {
        this.ocrDetail = ocrDetail;
    }

    public JSONObject getMultipleResult() {
        return multipleResult;
    }

    public void setMultipleResult(JSONObject multipleResult) {
        this.multipleResult = multipleResult;
    }
}

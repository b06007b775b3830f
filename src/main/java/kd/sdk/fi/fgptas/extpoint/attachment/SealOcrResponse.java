/*
 * Answer of IOcr4Picture for seals: success or an error code and message, the OCR system code,
 * and one SealOcrResult per page. It is kept as JSON in the entry field sealresult_tag and read
 * back with fastjson, hence the empty constructor.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

import java.util.List;

/**
 * 印章识别结果
 */
public class SealOcrResponse {

    private boolean success;

    private String errCode;

    private String errMsg;

    private String ocrSysNo;

    private List<SealOcrResult> sealOcrResultList;

    public SealOcrResponse() {
    }

    public SealOcrResponse(boolean success, String errCode, String errMsg) {
        this.success = success;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getOcrSysNo() {
        return ocrSysNo;
    }

    public void setOcrSysNo(String ocrSysNo) {
        this.ocrSysNo = ocrSysNo;
    }

    public List<SealOcrResult> getSealOcrResultList() {
        return sealOcrResultList;
    }

    public void setSealOcrResultList(List<SealOcrResult> sealOcrResultList) {
        this.sealOcrResultList = sealOcrResultList;
    }
}

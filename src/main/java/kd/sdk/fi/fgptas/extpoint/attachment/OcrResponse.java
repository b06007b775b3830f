/*
 * Answer of IOcr4Picture for a picture: success or an error code and message, and the recognised
 * data.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * OCR识别结果
 */
public class OcrResponse {

    private boolean success;

    private String errCode;

    private String errMsg;

    private OcrData data;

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

    public OcrData getData() {
        return data;
    }

    public void setData(OcrData data) {
        this.data = data;
    }
}

/*
 * Result of extracting audit elements from one attachment: success, the element JSON as data, or
 * an error code and message.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 审核要素提取结果
 */
public class AuditElementParseResponse {

    private boolean success;

    private String errCode;

    private String errMsg;

    private String data;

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

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}

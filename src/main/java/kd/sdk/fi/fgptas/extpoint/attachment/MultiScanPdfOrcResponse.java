/*
 * Answer of IOcr4Picture for one page of a scanned PDF: the page number, success or an error
 * code and message, and the page's data.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 扫描PDF单页的OCR结果
 */
public class MultiScanPdfOrcResponse {

    private boolean success;

    private String errCode;

    private String errMsg;

    private int pageNum;

    private MultiScanPdfOrcData data;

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

    /**
     * 1-based page number.
     */
    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public MultiScanPdfOrcData getData() {
        return data;
    }

    public void setData(MultiScanPdfOrcData data) {
        this.data = data;
    }
}

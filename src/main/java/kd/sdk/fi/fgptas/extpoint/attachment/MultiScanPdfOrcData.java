/*
 * Raw OCR output of one page of a scanned PDF, with the OCR system code that produced it.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

import com.alibaba.fastjson.JSONObject;

/**
 * 扫描PDF单页的OCR数据
 */
public class MultiScanPdfOrcData {

    private String ocrSysNo;

    private String fileUrl;

    private JSONObject result;

    public String getOcrSysNo() {
        return ocrSysNo;
    }

    public void setOcrSysNo(String ocrSysNo) {
        this.ocrSysNo = ocrSysNo;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public JSONObject getResult() {
        return result;
    }

    public void setResult(JSONObject result) {
        this.result = result;
    }
}

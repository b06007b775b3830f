/*
 * One recognised item of a picture (e.g. one invoice of a mixed paste): whether it was recognised
 * and its JSON.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

import com.alibaba.fastjson.JSONObject;

/**
 * 单项OCR结果
 */
public class OcrResult {

    private boolean success;

    private JSONObject result;

    public OcrResult() {
    }

    public OcrResult(boolean success, JSONObject result) {
        this.success = success;
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public JSONObject getResult() {
        return result;
    }

    public void setResult(JSONObject result) {
        this.result = result;
    }
}

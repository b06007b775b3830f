/*
 * Seal recognition of one page: whether it succeeded, the raw answer (or the error) as text, and
 * the seals parsed from it.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

import java.util.List;

/**
 * 单页印章识别结果
 */
public class SealOcrResult {

    private boolean success;

    private String data;

    private List<SealInfo> sealInfoList;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public List<SealInfo> getSealInfoList() {
        return sealInfoList;
    }

    public void setSealInfoList(List<SealInfo> sealInfoList) {
        this.sealInfoList = sealInfoList;
    }
}

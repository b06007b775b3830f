/*
 * Result of IPictureAnalysis.toText for one attachment: the attachment map it belongs to, the
 * recognised text, its status and how many items could not be read.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

import java.util.Map;

/**
 * 图片附件解析结果
 */
public class PictureAnalysisResult {

    private Map<String, Object> attachInfo;

    private String result;

    private PictureAnalysisStatus status;

    private int unknownCount;

    public Map<String, Object> getAttachInfo() {
        return attachInfo;
    }

    public void setAttachInfo(Map<String, Object> attachInfo) {
        this.attachInfo = attachInfo;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public PictureAnalysisStatus getStatus() {
        return status;
    }

    public void setStatus(PictureAnalysisStatus status) {
        this.status = status;
    }

    public int getUnknownCount() {
        return unknownCount;
    }

    public void setUnknownCount(int unknownCount) {
        this.unknownCount = unknownCount;
    }
}

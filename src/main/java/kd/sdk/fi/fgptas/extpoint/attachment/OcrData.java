/*
 * Recognised content of one picture attachment: the file it came from, the OCR system code
 * ("BD", "AL", ...) and one OcrResult per recognised item.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

import java.util.List;

/**
 * OCR结果数据
 */
public class OcrData {

    /**
     * Code of the OCR system whose plugin produced this result.
     */
    private String ocrSysNo;

    private String fileUrl;

    private String fileType;

    private AttachmentSource attachmentSource;

    private String sourceImgSys;

    /**
     * One entry per recognised item, each with its own success flag, so one picture can hold both
     * read and unread items; the success or failure of the call as a whole is on OcrResponse
     * instead.
     */
    private List<OcrResult> ocrResultList;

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

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public AttachmentSource getAttachmentSource() {
        return attachmentSource;
    }

    public void setAttachmentSource(AttachmentSource attachmentSource) {
        this.attachmentSource = attachmentSource;
    }

    public String getSourceImgSys() {
        return sourceImgSys;
    }

    public void setSourceImgSys(String sourceImgSys) {
        this.sourceImgSys = sourceImgSys;
    }

    public List<OcrResult> getOcrResultList() {
        return ocrResultList;
    }

    /**
     * The list reference is stored as given, not copied, so later changes the caller makes to that
     * list show here too.
     */
    public void setOcrResultList(List<OcrResult> ocrResultList) {
        this.ocrResultList = ocrResultList;
    }
}

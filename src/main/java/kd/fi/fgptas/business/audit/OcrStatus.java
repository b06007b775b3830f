/*
 * States of the OCR part of a bill audit, each with the key stored in the ocr_status field of the
 * bill-audit record, in the same letters as FGPTASAuditStatus.
 */
package kd.fi.fgptas.business.audit;

import kd.fi.fgptas.business.audit.error.AuditErrorCode;

/**
 * 单据稽核OCR状态
 */
public enum OcrStatus {
    // 识别中
    RUNNING("I"),
    // 识别成功
    SUCCESS("S"),
    // 识别失败
    FAIL("F");

    private final String key;

    OcrStatus(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the status with the given key, or null for a null or unknown key.
     */
    public static OcrStatus keyOf(String key) {
        for (OcrStatus status : values()) {
            if (status.key.equals(key)) {
                return status;
            }
        }
        return null;
    }

    /**
     * True when OCR succeeded, or failed only because the bill has no attachment (ocrError holds
     * the NO_ATTACHMENT code); these are the OCR states RetryOrmHelper does not queue.
     */
    public static boolean isFinished(OcrStatus status, String ocrError) {
        return status == SUCCESS || (status == FAIL && ocrError != null
                && ocrError.contains(AuditErrorCode.NO_ATTACHMENT.getCode()));
    }
}

/*
 * Creates the audit strategy for one attachment type of the pre-processing.
 */
package kd.fi.fgptas.business.audit.strategy;

/**
 * 单据稽核策略工厂
 */
public class BillAuditFactory {

    /**
     * "1" (text attachments) gives a KmBillAudit, "2" (pictures) an OcrBillAudit, and any other
     * type the shared AbsBillAudit.NullBillAudit, which does nothing.
     */
    public static AbsBillAudit newBillAudit(String attachmentType) {
        if ("1".equals(attachmentType)) {
            return new KmBillAudit();
        }
        if ("2".equals(attachmentType)) {
            return new OcrBillAudit();
        }
        return AbsBillAudit.NullBillAudit;
    }
}

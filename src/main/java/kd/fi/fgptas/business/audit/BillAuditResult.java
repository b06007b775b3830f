/*
 * Outcome of one bill-audit call: whether it succeeded, whether it changed the stored audit, and
 * the error it ended with.
 */
package kd.fi.fgptas.business.audit;

import kd.bos.exception.ErrorCode;

/**
 * 单据稽核结果
 */
public class BillAuditResult {

    private boolean success;

    private boolean changed;

    private ErrorCode error;

    public static BillAuditResult toSuccess() {
        BillAuditResult result = new BillAuditResult();
        result.setSuccess(true);
        return result;
    }

    public static BillAuditResult toError(ErrorCode error) {
        BillAuditResult result = new BillAuditResult();
        result.setError(error);
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setError(ErrorCode error) {
        this.error = error;
    }
}

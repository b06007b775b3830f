/*
 * Run states of a bill audit, each with the key stored in the runtimestatus field of the
 * bill-audit record. The keys are the letters the module's knowledge-base run status uses (I, S,
 * F), plus N for a bill without attachments.
 */
package kd.fi.fgptas.business.audit;

/**
 * 单据稽核运行状态
 */
public enum FGPTASAuditStatus {
    // 运行中
    RUNNING("I"),
    // 成功
    SUCCESS("S"),
    // 失败
    FAIL("F"),
    // 无单据附件
    NO_ATTACHMENT("N");

    public final String key;

    FGPTASAuditStatus(String key) {
        this.key = key;
    }

    /**
     * Returns the status with the given key, or null for a null or unknown key.
     */
    public static FGPTASAuditStatus keyOf(String key) {
        for (FGPTASAuditStatus status : values()) {
            if (status.key.equals(key)) {
                return status;
            }
        }
        return null;
    }

    public static boolean isRunning(FGPTASAuditStatus status) {
        return status == RUNNING;
    }

    /**
     * True for the states that need no further run: success, and a bill without attachments.
     * These are the states RetryOrmHelper does not queue.
     */
    public static boolean isFinished(FGPTASAuditStatus status) {
        return status == SUCCESS || status == NO_ATTACHMENT;
    }
}

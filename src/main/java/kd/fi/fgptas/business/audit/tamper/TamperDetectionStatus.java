/*
 * Maps tamper detection states to the string codes stored in each entry's tamperdetectionstatus
 * field. A blank field has no constant and is handled by the helper.
 */
package kd.fi.fgptas.business.audit.tamper;

public enum TamperDetectionStatus {
    // 检测成功
    SUCCESS("1"),
    // 检测异常
    FAILED("2"),
    // 未启用
    NOT_ENABLED("3"),
    // 检测中
    DETECTING("4");

    private final String status;

    TamperDetectionStatus(String status){
        this.status = status;
    }

    public String getStatus(){
        return status;
    }

    /**
     * Calling equals on the constant keeps this null-safe.
     */
    public static boolean isDetecting(String status){
        return TamperDetectionStatus.DETECTING.getStatus().equals(status);
    }

    public static boolean isFailed(String status){
        return TamperDetectionStatus.FAILED.getStatus().equals(status);
    }

}

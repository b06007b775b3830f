/*
 * Maps each outcome of reading audit elements to a short status code, and offers a helper that
 * checks a raw code string against the failed code.
 */
package kd.fi.fgptas.business.audit;

/**
 * @desc 审核要素读取状态
 */
public enum AuditElementStatus {

    /**
     * 成功读取
     */
    SUCCESS("1"),

    /**
     * 暂未结构化到审核要素
     */
    NO_STRUCTURED("2"),

    /**
     * 读取失败
     */
    FAILED("3"),
    /**
     * 不匹配当前模板
     */
    NOT_MATCH_TEMPLATE("4"),

    /**
     * 空
     */
    NULL(" "),
    ;

    private final String status;

    public String getStatus() {
        return status;
    }

    AuditElementStatus(String status) {
        this.status = status;
    }

    /**
     * Calls equals on FAILED's own code, so a null or unknown argument returns false instead of
     * throwing.
     */
    public static boolean isFailed(String auditElementStatus) {
        return FAILED.getStatus().equals(auditElementStatus);
    }

}

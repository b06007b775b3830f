/*
 * Which entry rows a pre-processing rerun works on, each with the text that BillAuditHelperParam
 * carries as its retry scope.
 */
package kd.fi.fgptas.business.audit;

/**
 * 预处理重试范围
 */
public enum PreProcessRetryScope {

    /**
     * 全部重新处理
     */
    ALL("all"),

    /**
     * 仅处理失败的附件; the default scope of BillAuditHelperParam
     */
    PARTIAL("partial");

    private final String scope;

    PreProcessRetryScope(String scope) {
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }
}

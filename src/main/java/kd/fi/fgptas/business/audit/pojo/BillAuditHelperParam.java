/*
 * Carries the options for one bill-audit run, built by chaining fluent setters that each return
 * this. It covers the target entity, the run's trace and lock ids, the schema numbers, retry
 * behaviour and flags for the pre-audit and schema stages. copy() derives a parameter set for a
 * further run that shares most settings but always gets a new lock id. Deprecated fields near the
 * end are still carried through copy().
 */
package kd.fi.fgptas.business.audit.pojo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillAuditHelperParam {

    String entityNumber;
    /**
     * Typed as Object, so any id form the caller has is stored without conversion.
     */
    Object entityId;
    String traceId;
    /**
     * Defaults to true unless a caller turns it off.
     */
    boolean useFgptasUser = true;
    /**
     * Defaults to 0 until gptUserId(long) sets it.
     */
    long gptUserId = 0;
    List<String> schemaNumbers;
    /**
     * Set by the caller here, but copy() always replaces it with a new random UUID.
     */
    String lockUUID;
    /**
     * Default scope is "partial"; retryScope(String) accepts any string without checking it.
     */
    String retryScope = "partial";
    boolean manualRetry = false;
    boolean executePreAudit = false;
    boolean executeSchema = false;
    String isomerismBillId;
    String isomerismTaskId;
    /**
     * Defaults to true, unlike the other execute flags, which default to false.
     */
    boolean executeAfterPreAuditSuccess = true;
    boolean executeSchemaWithoutNumbers = false;
    String taskId;
    String scene;

    public boolean isExecuteSchemaWithoutNumbers() {
        return executeSchemaWithoutNumbers;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getScene() {
        return scene;
    }

    public long getGptUserId() {
        return gptUserId;
    }

    public String getIsomerismBillId() {
        return isomerismBillId;
    }

    public String getIsomerismTaskId() {
        return isomerismTaskId;
    }

    public boolean isExecuteAfterPreAuditSuccess() {
        return executeAfterPreAuditSuccess;
    }

    public boolean isExecutePreAudit() {
        return executePreAudit;
    }

    public boolean isExecuteSchema() {
        return executeSchema;
    }

    /**
     * Each fluent setter assigns one field and returns this, so a full configuration can be built
     * in one expression.
     */
    public BillAuditHelperParam isomerismBillId(String isomerismBillId) {
        this.isomerismBillId = isomerismBillId;
        return this;
    }

    public BillAuditHelperParam isomerismTaskId(String isomerismTaskId) {
        this.isomerismTaskId = isomerismTaskId;
        return this;
    }

    public BillAuditHelperParam executeAfterPreAuditSuccess(boolean executeAfterPreAuditSuccess) {
        this.executeAfterPreAuditSuccess = executeAfterPreAuditSuccess;
        return this;
    }

    public BillAuditHelperParam executeSchemaWithoutNumbers(boolean executeSchemaWithoutNumbers) {
        this.executeSchemaWithoutNumbers = executeSchemaWithoutNumbers;
        return this;
    }

    public BillAuditHelperParam taskId(String taskId) {
        this.taskId = taskId;
        return this;
    }

    public BillAuditHelperParam scene(String scene) {
        this.scene = scene;
        return this;
    }

    public BillAuditHelperParam gptUserId(long gptUserId) {
        this.gptUserId = gptUserId;
        return this;
    }

    public BillAuditHelperParam executePreAudit(boolean executePreAudit) {
        this.executePreAudit = executePreAudit;
        return this;
    }

    public BillAuditHelperParam executeSchema(boolean executeSchema) {
        this.executeSchema = executeSchema;
        return this;
    }

    public BillAuditHelperParam entityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        return this;
    }

    public BillAuditHelperParam entityId(Object entityId) {
        this.entityId = entityId;
        return this;
    }

    public BillAuditHelperParam forceAll(boolean forceAll) {
        this.forceAll = forceAll;
        return this;
    }

    public BillAuditHelperParam useFgptasUser(boolean useFgptasUser) {
        this.useFgptasUser = useFgptasUser;
        return this;
    }

    public BillAuditHelperParam traceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public BillAuditHelperParam lockUUID(String lockUUID) {
        this.lockUUID = lockUUID;
        return this;
    }

    /**
     * The list is stored by reference, so later changes to the caller's list show through this
     * object.
     */
    public BillAuditHelperParam schemaNumbers(List<String> schemaNumbers) {
        this.schemaNumbers = schemaNumbers;
        return this;
    }

    public BillAuditHelperParam manualRetry(boolean manualRetry) {
        this.manualRetry = manualRetry;
        return this;
    }

    public BillAuditHelperParam retryScope(String retryScope) {
        this.retryScope = retryScope;
        return this;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Object getEntityId() {
        return entityId;
    }

    public boolean isForceAll() {
        return forceAll;
    }

    public boolean isForceRisk() {
        return forceRisk;
    }

    public boolean isUseFgptasUser() {
        return useFgptasUser;
    }

    public String getTraceId() {
        return traceId;
    }

    public List<String> getSchemaNumbers() {
        return schemaNumbers;
    }

    public String getLockUUID() {
        return lockUUID;
    }

    public String getRetryScope() {
        return retryScope;
    }

    public boolean isManualRetry() {
        return manualRetry;
    }

    /**
     * Builds a new instance from the fields chained below. isomerismBillId, isomerismTaskId,
     * taskId, scene, gptUserId, executeAfterPreAuditSuccess and executeSchemaWithoutNumbers are
     * not passed on, so the copy holds their field defaults. schemaNumbers is shared with the
     * source rather than duplicated. The lock id is always freshly generated, so two copies never
     * share one.
     */
    public BillAuditHelperParam copy() {
        BillAuditHelperParam parameter = new BillAuditHelperParam()
                .entityNumber(this.entityNumber)
                .entityId(this.entityId)
                .useFgptasUser(this.useFgptasUser)
                .forceAll(this.forceAll)
                .forceRisk(this.forceRisk)
                .preProcessModalOnly(this.preProcessModalOnly)
                .traceId(this.traceId)
                .waitTimeoutSeconds(this.waitTimeoutSeconds)
                .mode(this.mode)
                .retryScope(this.retryScope)
                .manualRetry(this.manualRetry)
                .executeSchema(this.executeSchema)
                .executePreAudit(this.executePreAudit)
                .schemaNumbers(this.schemaNumbers)
                .lockUUID(UUID.randomUUID().toString());
        // configIds is copied into a new ArrayList, so edits to the copy's list leave the source
        // untouched; a null list stays null.
        if (this.configIds != null) {
            parameter.configIds(new ArrayList<>(this.configIds));
        }
        return parameter;
    }

    @Override
    public String toString() {
        // Lists only the current options. forceAll, forceRisk and the deprecated settings do not
        // appear in the output.
        return "BillAuditHelperParam{" +
                "entityNumber='" + entityNumber + '\'' +
                ", entityId=" + entityId +
                ", traceId='" + traceId + '\'' +
                ", useFgptasUser=" + useFgptasUser +
                ", schemaNumbers=" + schemaNumbers +
                ", lockUUID='" + lockUUID + '\'' +
                ", retryScope='" + retryScope + '\'' +
                ", manualRetry=" + manualRetry +
                ", executePreAudit=" + executePreAudit +
                ", executeSchema=" + executeSchema +
                ", isomerismBillId='" + isomerismBillId + '\'' +
                ", isomerismTaskId='" + isomerismTaskId + '\'' +
                ", executeAfterPreAuditSuccess=" + executeAfterPreAuditSuccess +
                ", executeSchemaWithoutNumbers=" + executeSchemaWithoutNumbers +
                ", taskId='" + taskId + '\'' +
                ", scene='" + scene + '\'' +
                ", gptUserId=" + gptUserId +
                '}';
    }







    /**
     * Still read by isForceRisk() and passed on by copy().
     */
    @Deprecated
    boolean forceRisk = false;
    /**
     * Not deprecated, and the only one of this group with a non-deprecated setter,
     * forceAll(boolean).
     */
    boolean forceAll = false;
    @Deprecated
    String mode = MODE_SEARCH;
    @Deprecated
    List<Long> configIds;
    /** 搜索模式 */
    @Deprecated
    public static final String MODE_SEARCH = "1";
    /** 加载模式 */
    @Deprecated
    public static final String MODE_LOAD = "2";
    /** 审核超时时间 */
    int waitTimeoutSeconds = -1;
    @Deprecated
    boolean preProcessModalOnly = false;

    /**
     * 审核超时时间
     * @param waitTimeoutSeconds 时间秒
     */
    @Deprecated
    public BillAuditHelperParam waitTimeoutSeconds(int waitTimeoutSeconds) {
        // Stored as given; this setter does no range check.
        this.waitTimeoutSeconds = waitTimeoutSeconds;
        return this;
    }

    /**
     * @param configIds id列表
     */
    @Deprecated
    public BillAuditHelperParam configIds(List<Long> configIds) {
        // Stored by reference here, unlike copy(), which duplicates the list.
        this.configIds = configIds;
        return this;
    }

    @Deprecated
    public BillAuditHelperParam forceRisk(boolean forceRisk) {
        this.forceRisk = forceRisk;
        return this;
    }

    /**
     * @param mode 模式
     */
    @Deprecated
    public BillAuditHelperParam mode(String mode) {
        // Nothing here checks that the value is MODE_SEARCH or MODE_LOAD.
        this.mode = mode;
        return this;
    }

    @Deprecated
    public List<Long> getConfigIds() {
        return configIds;
    }

    @Deprecated
    public String getMode() {
        return mode;
    }

    /**
     * 只执行预处理
     */
    @Deprecated
    public BillAuditHelperParam preProcessModalOnly(boolean preProcessModalOnly) {
        // Still passed on by copy() even though deprecated.
        this.preProcessModalOnly = preProcessModalOnly;
        return this;
    }

    @Deprecated
    public boolean isPreProcessModalOnly() {
        return preProcessModalOnly;
    }

    @Deprecated
    public int getWaitTimeoutSeconds() {
        return waitTimeoutSeconds;
    }
}

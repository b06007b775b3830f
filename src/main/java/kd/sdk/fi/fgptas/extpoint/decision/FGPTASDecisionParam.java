/*
 * Parameters shared by both kinds of decision check, read from the parameter JSON as bean
 * properties: the bill, the decision and schema it belongs to, the task, and whether to run again.
 */
package kd.sdk.fi.fgptas.extpoint.decision;

/**
 * 智能决策检查项参数
 */
public abstract class FGPTASDecisionParam {

    private long billId;

    private String entityNumber;

    private String decisionPk;

    private long schemaId;

    private String taskId;

    private String descript;

    private boolean refresh;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getDecisionPk() {
        return decisionPk;
    }

    public void setDecisionPk(String decisionPk) {
        this.decisionPk = decisionPk;
    }

    public long getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(long schemaId) {
        this.schemaId = schemaId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * Description of the check, used in its messages.
     */
    public String getDescript() {
        return descript;
    }

    public void setDescript(String descript) {
        this.descript = descript;
    }

    /**
     * Whether to run the check again even if a stored result is up to date.
     */
    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }
}

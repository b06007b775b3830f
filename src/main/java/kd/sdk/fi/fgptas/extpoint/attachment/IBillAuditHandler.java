/*
 * Extension point told when the attachment preprocessing of a bill has been saved.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 附件预处理完成后的处理
 */
public interface IBillAuditHandler {

    /**
     * 附件预处理完成后调用
     *
     * @param forceAll     是否强制全部重新处理
     * @param entityId     单据主键
     * @param entityNumber 单据实体标识
     * @param modalPreId   预处理结果id
     */
    void afterExecuteBillAudit(boolean forceAll, Object entityId, String entityNumber, long modalPreId);
}

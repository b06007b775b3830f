/*
 * Extension service named in an fgptas_attachfilter record; AttachFilterHelper creates it by
 * class name and asks whether a bill goes through attachment preprocessing.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 附件预处理过滤扩展服务
 */
public interface IAttachFilterExtService {

    /**
     * 是否执行附件预处理
     *
     * @param entityNumber 单据实体标识
     * @param entityId     单据主键
     * @return true 执行预处理
     */
    boolean shouldExecutePreAudit(String entityNumber, Object entityId);
}

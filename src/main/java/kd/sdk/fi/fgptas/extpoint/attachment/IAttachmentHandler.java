/*
 * Extension point that sorts an attachment into text or picture before preprocessing.
 * AttachmentHandler is the default.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

import java.util.Map;

/**
 * 附件类型判断
 */
public interface IAttachmentHandler {

    /**
     * 判断附件类型
     *
     * @param attachInfo 附件信息
     * @return 附件类型，无法判断时为 null
     */
    AttachmentType clarifyAttachmentType(Map<String, Object> attachInfo);
}

/*
 * Extension point that lists the attachments of a bill as plain maps (name, type, url,
 * relativeUrl, attPkId, source, ...). AttachmentInfoServiceImpl is the default.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

import java.util.List;
import java.util.Map;

/**
 * 获取单据附件信息
 */
public interface IAttachmentInfoService {

    /**
     * 获取单据的附件
     *
     * @param entityNumber 单据实体标识
     * @param billPK       单据主键
     * @return 附件信息列表
     */
    List<Map<String, Object>> getAttachments(String entityNumber, Object billPK);
}

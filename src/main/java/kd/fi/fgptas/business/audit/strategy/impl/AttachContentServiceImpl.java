/*
 * Returns the same AttachContent every time: the previous page is marked as not complete and its
 * content as an empty string. All three arguments are ignored, so callers never receive content
 * from an earlier page.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachContent;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentSource;
import kd.sdk.fi.fgptas.extpoint.attachment.IAttachContentService;

/**
 * @description: 获取上一页发票数据
 */
public class AttachContentServiceImpl implements IAttachContentService {
    private static final Log log = LogFactory.getLog(AttachContentServiceImpl.class);

    @Override
    public AttachContent getPrePageContent(AttachmentSource attachmentSource, String fileType, String fileUrl) {
        AttachContent attachContent = new AttachContent();
        attachContent.setPrePageIsAll(false);
        attachContent.setPrePageContent("");
        return attachContent;
    }
}

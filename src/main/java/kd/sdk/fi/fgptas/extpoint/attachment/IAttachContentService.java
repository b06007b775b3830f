/*
 * Extension point for the content of the page before a text attachment (e.g. the earlier page of
 * an invoice), asked for by the text preprocessing. AttachContentServiceImpl is the default.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 获取附件上一页内容的扩展服务
 */
public interface IAttachContentService {

    /**
     * 获取上一页内容
     *
     * @param attachmentSource 附件来源
     * @param fileType         文件类型
     * @param fileUrl          文件地址
     * @return 上一页内容
     */
    AttachContent getPrePageContent(AttachmentSource attachmentSource, String fileType, String fileUrl);
}

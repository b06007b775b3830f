/*
 * The two kinds an attachment is sorted into before preprocessing. BillAttachPreProcessHelper
 * groups TEXT under attachtype "1" and PICTURE under attachtype "2".
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 附件类型
 */
public enum AttachmentType {

    /**
     * 文本类（attachtype "1"）
     */
    TEXT,

    /**
     * 图片类（attachtype "2"）
     */
    PICTURE
}

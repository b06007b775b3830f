/*
 * Where an attachment of a bill comes from. The code is what the attachment maps and the
 * preprocessing entries keep under "source", and getAttachmentSource turns it back.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 附件来源
 */
public enum AttachmentSource {

    /**
     * 附件面板
     */
    ATTACHMENT("1"),

    /**
     * 影像系统
     */
    IMAGE_SYSTEM("2"),

    /**
     * 异构系统
     */
    EXTERNAL_SYSTEM("3"),

    /**
     * 附件字段
     */
    ATTACHMENT_FIELD("4");

    private final String source;

    AttachmentSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    /**
     * Returns the source with the given code, or null for a null or unknown code.
     */
    public static AttachmentSource getAttachmentSource(String source) {
        for (AttachmentSource value : values()) {
            if (value.source.equals(source)) {
                return value;
            }
        }
        return null;
    }
}

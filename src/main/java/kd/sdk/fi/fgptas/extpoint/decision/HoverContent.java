/*
 * One item of the text shown when hovering over a decision result, with the kind of its content.
 */
package kd.sdk.fi.fgptas.extpoint.decision;

/**
 * 检查结果的悬浮展示内容
 */
public class HoverContent {

    private final ContentType type;

    private final String content;

    public HoverContent(ContentType type, String content) {
        this.type = type;
        this.content = content;
    }

    public ContentType getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    /**
     * 悬浮内容类型
     */
    public enum ContentType {
        /**
         * 文本
         */
        TEXT
    }
}

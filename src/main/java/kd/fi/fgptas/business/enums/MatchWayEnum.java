/*
 * Ways of choosing the text that template matching of a text attachment works on; the type is
 * compared with the matching_text parameter, and any other value matches the attachment name.
 */
package kd.fi.fgptas.business.enums;

/**
 * 模板匹配方式
 */
public enum MatchWayEnum {
    // 按文件内容（首页内容）匹配
    CONTENT("content");

    private final String type;

    MatchWayEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

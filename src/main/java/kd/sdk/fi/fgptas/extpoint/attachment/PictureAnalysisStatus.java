/*
 * Outcome of reading the content of one attachment; the value is kept in the entry field
 * ocrstatus.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 附件解析状态
 */
public enum PictureAnalysisStatus {

    /**
     * 新建，未解析
     */
    NEW("0"),

    /**
     * 解析成功
     */
    SUCCESS("1"),

    /**
     * 解析失败
     */
    ERROR("2");

    private final String value;

    PictureAnalysisStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

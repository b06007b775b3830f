/*
 * Field types of an audit element of an attachment template. The type is the code stored in the
 * template entry field fieldtype; the value is what the extracted value is normalised to when
 * BillAttachPreProcessHelper formats it, a date or time pattern for the date and time types.
 */
package kd.fi.fgptas.common.enums;

/**
 * 审核要素字段类型
 */
public enum AuditElementFieldType {
    // 金额
    AMOUNT("1", "amount"),
    // 长日期
    LONG_DATE("2", "yyyy-MM-dd HH:mm:ss"),
    // 短日期
    SHORT_DATE("3", "yyyy-MM-dd"),
    // 时间
    TIME("4", "HH:mm:ss"),
    // 数值
    NUM("5", "number");

    private final String type;

    private final String value;

    AuditElementFieldType(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the value of the given fieldtype code, or "" (plain text, left unformatted) for any
     * other code.
     */
    public static String getValueByType(String fieldType) {
        for (AuditElementFieldType elementFieldType : values()) {
            if (elementFieldType.type.equals(fieldType)) {
                return elementFieldType.value;
            }
        }
        return "";
    }
}

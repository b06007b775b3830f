/*
 * Page options of an attachment template for seal recognition, each with the code stored in the
 * template field pageoptions; any code but ALL limits recognition to the template's prepage and
 * lastpage settings.
 */
package kd.fi.fgptas.common.enums;

/**
 * 印章识别页码范围
 */
public enum SealPageOption {
    // 全部页
    ALL("1");

    private final String code;

    SealPageOption(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

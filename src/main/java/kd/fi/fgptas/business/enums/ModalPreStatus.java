/*
 * States of a whole pre-processing record, each with the code stored in the header field status of
 * fgptas_modal_pre_new.
 */
package kd.fi.fgptas.business.enums;

/**
 * 附件预处理结果状态
 */
public enum ModalPreStatus {
    // 预处理成功
    SUCCESS("1"),
    // 预处理失败
    FAILED("2"),
    // 预处理中
    DOING("3");

    private final String status;

    ModalPreStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}

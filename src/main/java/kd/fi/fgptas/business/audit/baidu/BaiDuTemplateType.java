/*
 * Ticket types of the Baidu-style multiple-invoice recognition, each with the type code found in
 * words_result[].type and the id of the preset attachment template it stands for; 0 means no
 * preset template. An unknown or missing code is OTHERS.
 */
package kd.fi.fgptas.business.audit.baidu;

/**
 * 百度票据类型与预置附件模板
 */
public enum BaiDuTemplateType {
    // 增值税发票
    VAT_INVOICE("vat_invoice", 900001L),
    // 火车票
    TRAIN_TICKET("train_ticket", 900002L),
    // 网约车行程单
    TAXI_ONLINE_TICKET("taxi_online_ticket", 900003L),
    // 其他
    OTHERS("others", 0L);

    private final String number;

    private final Long templateId;

    BaiDuTemplateType(String number, Long templateId) {
        this.number = number;
        this.templateId = templateId;
    }

    public String getNumber() {
        return number;
    }

    public Long getTemplateId() {
        return templateId;
    }

    /**
     * Returns the type with the given code, or OTHERS for a null or unknown code.
     */
    public static BaiDuTemplateType match4String(String type) {
        for (BaiDuTemplateType templateType : values()) {
            if (templateType.number.equals(type)) {
                return templateType;
            }
        }
        return OTHERS;
    }
}

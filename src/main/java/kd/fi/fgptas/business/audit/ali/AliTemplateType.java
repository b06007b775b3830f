/*
 * Ticket types of the Ali-style mixed-invoice recognition, each with the op code of a sub-message
 * and the id of the preset attachment template it stands for (the same templates as
 * BaiDuTemplateType); 0 means no preset template. An unknown or missing op is OTHERS.
 */
package kd.fi.fgptas.business.audit.ali;

/**
 * 阿里票据类型与预置附件模板
 */
public enum AliTemplateType {
    // 增值税发票
    INVOICE("invoice", 900001L),
    // 火车票
    TRAIN_TICKET("train_ticket", 900002L),
    // 网约车行程单
    RIDE_HAILING_ITINERARY("ride_hailing_itinerary", 900003L),
    // 其他
    OTHERS("others", 0L);

    private final String op;

    private final Long templateId;

    AliTemplateType(String op, Long templateId) {
        this.op = op;
        this.templateId = templateId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    /**
     * Returns the type with the given op, or OTHERS for a null or unknown op.
     */
    public static AliTemplateType match4String(String op) {
        for (AliTemplateType templateType : values()) {
            if (templateType.op.equals(op)) {
                return templateType;
            }
        }
        return OTHERS;
    }
}

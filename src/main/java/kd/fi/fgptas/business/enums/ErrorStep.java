/*
 * Steps of attachment pre-processing at which an error can occur, each with the number stored as
 * AuditElementErrorInfo.errorStep; 0 there means no step was given, so every step is non-zero.
 */
package kd.fi.fgptas.business.enums;

/**
 * 错误阶段
 */
public enum ErrorStep {
    // 图片OCR
    OCR(1),
    // 文本附件入知识库（内容提取）
    KM(2),
    // 模板匹配
    MATCH_TEMPLATE(3),
    // 要素提取
    EXTRACT(4),
    // 视觉识别服务
    CVP(5);

    private final int step;

    ErrorStep(int step) {
        this.step = step;
    }

    public int getStep() {
        return step;
    }
}

/*
 * Kinds of error in attachment pre-processing, each with the number stored as
 * AuditElementErrorInfo.errorType; 0 there means no type was given, so every type is non-zero.
 */
package kd.fi.fgptas.business.enums;

/**
 * 错误类型
 */
public enum ErrorType {
    // OCR服务异常
    OCR(1),
    // 文件解析异常
    FILE_PARSER(2),
    // 知识库异常
    KM(3),
    // 大模型异常
    LLM(4),
    // 视觉识别服务异常
    CVP(5),
    // 未知异常
    UNKNOW(6);

    private final int type;

    ErrorType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}

/*
 * Parser of audit elements named on an attachment template (its transplugin); PicturePreprocess
 * creates it by class name and hands it the OCR result.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 审核要素提取插件
 */
public interface IAuditElementParser {

    /**
     * 从OCR结果提取审核要素
     *
     * @param ocrData    OCR结果数据
     * @param templateId 附件模板id
     * @return 提取结果
     */
    AuditElementParseResponse parse(OcrData ocrData, Long templateId);
}

/*
 * Extension point that picks an attachment template from OCR output by rules, before the large
 * model is asked. MatchTemplate is the default.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 根据OCR结果匹配附件模板
 */
public interface IMatchAttachTemplate {

    /**
     * 匹配附件模板
     *
     * @param ocrData OCR结果数据
     * @return 附件模板id，未匹配时为 null
     */
    Long match(OcrData ocrData);
}

/*
 * Extension point for template matching and audit element extraction of a recognised picture.
 * PicturePreprocess is the default.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * 图片附件前处理（匹配附件模板、提取审核要素）
 */
public interface IAttachPicturePreProcess {

    /**
     * 处理图片的OCR结果
     *
     * @param ocrData      OCR结果数据
     * @param entityNumber 单据实体标识
     * @return 前处理结果
     */
    PreProcessResult processPicture(OcrData ocrData, String entityNumber);
}

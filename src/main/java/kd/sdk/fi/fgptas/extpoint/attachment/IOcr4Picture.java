/*
 * An OCR system, named by class in the plugin field of fgptas_ocrsys_config: text of a picture,
 * one page of a scanned PDF, and seals. BaiDuOcr and AliOcr implement it.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

/**
 * OCR识别服务
 */
public interface IOcr4Picture {

    /**
     * 识别图片
     *
     * @param filePath         文件路径
     * @param fileType         文件类型
     * @param attachmentSource 附件来源
     * @param sourceImgSys     影像来源系统
     * @return 识别结果
     */
    OcrResponse getOcrResult(String filePath, String fileType, AttachmentSource attachmentSource, String sourceImgSys);

    /**
     * 识别扫描PDF的一页
     *
     * @param filePath 文件路径
     * @param fileNum  页码
     * @return 识别结果
     */
    MultiScanPdfOrcResponse geMultiScanPdfOrcResult(String filePath, int fileNum);

    /**
     * 识别印章
     *
     * @param fileUrl     文件地址
     * @param fileType    文件类型
     * @param prePageNum  识别前几页，-1表示全部页
     * @param lastPageNum 识别后几页，-1表示全部页
     * @return 识别结果
     */
    SealOcrResponse getSealOcrResult(String fileUrl, String fileType, int prePageNum, int lastPageNum);
}

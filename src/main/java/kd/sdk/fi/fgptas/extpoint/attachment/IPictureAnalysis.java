/*
 * Older extension point for turning picture attachments into text and prompts; when a plugin is
 * registered, OcrBillAudit takes this path instead of its own OCR. PictureAnalysis is the default.
 */
package kd.sdk.fi.fgptas.extpoint.attachment;

import java.util.List;
import java.util.Map;

/**
 * 图片附件解析
 */
public interface IPictureAnalysis {

    /**
     * 图片转文本
     *
     * @param attachInfos 附件信息列表
     * @return 每个附件的解析结果
     */
    List<PictureAnalysisResult> toText(List<Map<String, Object>> attachInfos);

    /**
     * 识别结果转提示词
     *
     * @param ocrResponse 识别结果
     * @return 提示词内容
     */
    String toPrompt(String ocrResponse);
}

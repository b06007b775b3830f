/*
 * Default IPictureAnalysis. OcrBillAudit runs its own OCR when no IPictureAnalysis plugin is
 * registered, so this default reads no pictures; a recognised text is its own prompt.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.sdk.fi.fgptas.extpoint.attachment.IPictureAnalysis;
import kd.sdk.fi.fgptas.extpoint.attachment.PictureAnalysisResult;

/**
 * 图片附件解析默认实现
 */
public class PictureAnalysis implements IPictureAnalysis {

    /**
     * Returns no results: pictures are read by the configured OCR system instead.
     */
    @Override
    public List<PictureAnalysisResult> toText(List<Map<String, Object>> attachInfos) {
        return Collections.emptyList();
    }

    /**
     * Returns the recognised text unchanged.
     */
    @Override
    public String toPrompt(String ocrResponse) {
        return ocrResponse;
    }
}

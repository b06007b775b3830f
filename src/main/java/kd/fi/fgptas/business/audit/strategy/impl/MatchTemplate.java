/*
 * Picks a ticket template id from OCR output, with separate handling for each provider code ("BD"
 * or "AL"). Only the first OcrResult is read. No result, general results, a missing type, an
 * unmatched type and a template id of 0 all give null, so callers must treat null as "no template".
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.ali.AliTemplateType;
import kd.fi.fgptas.business.audit.ali.AliTemplateTypeJudgement;
import kd.fi.fgptas.business.audit.baidu.BaiDuTemplateType;
import kd.fi.fgptas.business.audit.baidu.BaiDuTemplateTypeJudgement;
import kd.sdk.fi.fgptas.extpoint.attachment.IMatchAttachTemplate;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResult;

/**
 * 根据OCR识别结果，匹配分析票据区分分析
 */
public class MatchTemplate implements IMatchAttachTemplate {
    private static final Log log = LogFactory.getLog(MatchTemplate.class);

    /**
     * 根据OCR结果匹配具体的票据模板
     *
     * @param ocrData OCR结果数据信息
     */
    @Override
    public Long match(OcrData ocrData) {
        String ocrSysNo = ocrData.getOcrSysNo();
        // An empty result list (no recognised ticket) matches no template.
        if (ocrData.getOcrResultList() == null || ocrData.getOcrResultList().isEmpty()) {
            return null;
        }

        // 此处进行票据模板分类需要依据OCR结果。OCR识别提供商不同，其返回的识别结果类型是不同的。
        //  所以此处按照不同的OCR提供商分开单独判断。

        // 百度的判断，通过OCR结果判断出票据的类型，需要根据OCR结果中的某个栏位值来判断
        if ("BD".equals(ocrSysNo)) {
            JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult();
            // The flag defaults to false when absent. General results carry no per-ticket type, so
            // they never match a template.
            boolean isGeneralResult = (boolean) ocrInfo.getOrDefault("isGeneralResult", false);
            if (isGeneralResult) {
                return null;
            }
            JSONObject data = ocrInfo.getJSONObject("ocrDetail");
            // Baidu results carry the ticket type under "type".
            String type = data.getString("type");
            if (StringUtil.isEmpty(type)) {
                return null;
            }
            BaiDuTemplateType baiDuTemplateType = BaiDuTemplateTypeJudgement.determineType(type);
            if (baiDuTemplateType != null) {
                Long templateId = baiDuTemplateType.getTemplateId();
                // An id of 0 means "no template". For example, a matched type whose id is 0L
                // returns null.
                return templateId == 0L ? null : templateId;
            }
        } else if ("AL".equals(ocrSysNo)) {
            JSONObject ocrInfo = ocrData.getOcrResultList().get(0).getResult();
            boolean isGeneralResult = (boolean) ocrInfo.getOrDefault("isGeneralResult", false);
            if (isGeneralResult) {
                return null;
            }
            JSONObject data = ocrInfo.getJSONObject("ocrDetail");
            // Ali results carry the ticket type under "op", not "type".
            String type = data.getString("op");
            if (StringUtil.isEmpty(type)) {
                return null;
            }
            AliTemplateType aliTemplateType = AliTemplateTypeJudgement.determineType(type);
            if (aliTemplateType != null) {
                Long templateId = aliTemplateType.getTemplateId();
                return templateId == 0L ? null : templateId;
            }
        }
        // Reached for an unknown provider code, or when the judgement class finds no type.
        return null;
    }
}

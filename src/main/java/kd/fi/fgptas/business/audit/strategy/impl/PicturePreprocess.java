/*
 * Turns the OCR result of a picture attachment into a preprocessing result by first choosing an
 * attachment template and then extracting audit elements with it. Matching asks the pluggable rule
 * matcher and checks the hit against the template's enable flag and linked bills. When that leaves
 * no template and the link check did not fail, it then asks the language model. A
 * private TemplateMatchResult carries the template, error code, request id and timing between the
 * steps. Extraction may rerun OCR with the template's own OCR system, then runs a parser class
 * named on the template or falls back to model extraction, recording which stages the model took
 * part in.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.attachtemplate.AttachTemplateHelper;
import kd.fi.fgptas.business.audit.baidu.BaiDuRequestHelper;
import kd.fi.fgptas.business.audit.baidu.BaiDuTemplateType;
import kd.fi.fgptas.business.audit.helper.OcrInstanceFactory;
import kd.fi.fgptas.business.audit.pojo.PictureOcrInfo;
import kd.sdk.fi.fgptas.extpoint.attachment.AuditElementParseResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.IAttachPicturePreProcess;
import kd.sdk.fi.fgptas.extpoint.attachment.IAuditElementParser;
import kd.sdk.fi.fgptas.extpoint.attachment.IMatchAttachTemplate;
import kd.sdk.fi.fgptas.extpoint.attachment.IOcr4Picture;
import kd.sdk.fi.fgptas.extpoint.attachment.LLMParticipateStatus;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResult;
import kd.sdk.fi.fgptas.extpoint.attachment.PreProcessResult;

/**
 * 前处理-图片-附件模板和审核要素库的提取
 */
public class PicturePreprocess implements IAttachPicturePreProcess {

    private final static Log log = LogFactory.getLog(PicturePreprocess.class);

    /**
     * Proxy over the matcher extension point with MatchTemplate as the built-in implementation;
     * callers read only the first element of the returned list as the template id, where null
     * means no rule match.
     */
    private final PluginProxy<IMatchAttachTemplate> matchAttachTemplatePluginProxy =
            PluginProxy.create(new MatchTemplate(), IMatchAttachTemplate.class,
                    "kd.sdk.fi.fgptas.extpoint.attachment.IMatchAttachTemplate");

    /**
     * Passing a null entity number means any template with a non-empty linked-bill list fails the
     * link check, because equals(null) is never true.
     */
    public PreProcessResult processPicture(OcrData ocrData) {
        return this.processPicture(ocrData, null);
    }

    @Override
    public PreProcessResult processPicture(OcrData ocrData, String entityNumber) {
        PreProcessResult result = new PreProcessResult();
        TemplateMatchResult matchResult = this.matchTemplate(ocrData, entityNumber);
        // A null template is the only failure test here.
        if (matchResult.attachTemplate == null) {
            return buildFailResult(result, matchResult);
        }
        // These values are set only on the success path; buildFailResult copies the request id and
        // cost itself.
        result.setTemplateRequestId(matchResult.templateRequestId);
        result.setAttachTemplateId(matchResult.attachTemplate.getLong("id"));
        result.setMatchTemplateCost(matchResult.matchTemplateCost);

        if (!AttachTemplateHelper.needExtractAuditElement(matchResult.attachTemplate)) {
            // 附件模板上配置的兜底模板，pluginfield中没有配置审核要素，则提取直接返回真
            return buildSuccessResult(result, matchResult.llmMatchTemplate);
        }
        extractAuditElements(ocrData, result, matchResult);
        return result;
    }

    private TemplateMatchResult matchTemplate(OcrData ocrData, String entityNumber) {
        TemplateMatchResult mr = new TemplateMatchResult();
        // 优先匹配预置
        List<Long> results = matchAttachTemplatePluginProxy.callReplaceIfPresent(plugin ->
                plugin.match(ocrData));
        // A non-null id is loaded and validated. The model match below runs only when that leaves
        // no template and the link check did not record LINK_BILL_MISS.
        mr.templateId = results.get(0);
        log.info("非GPT匹配附件模板，templateId = " + mr.templateId);
        if (mr.templateId != null) {
            mr.attachTemplate = BusinessDataServiceHelper.loadSingle(mr.templateId, "fgptas_attachtemplate");
            validateTemplateEnableAndLinkBill(mr, entityNumber);
        }
        // 如果匹配到了模板，但是该模板没有该单据的配置，则不再匹配
        if (mr.attachTemplate == null && !PreProcessError.LINK_BILL_MISS.getErrCode().equals(mr.errCode)) {
            // 走 gpt 匹配
            matchByGpt(mr, ocrData, entityNumber);
        }
        return mr;
    }

    private void matchByGpt(TemplateMatchResult mr, OcrData ocrData, String entityNumber) {
        // Set before the call, so the result reports the model as having matched even when the
        // call throws or finds nothing.
        mr.llmMatchTemplate = true;
        // 通用匹配, ocrInfo 可以小点
        mr.ocrInfo = extractOcrInfoForGpt(ocrData);
        // The timer covers only the model call and template lookup, not the rule match before it.
        long begin = System.currentTimeMillis();
        try {
            Tuple<String, String> templateType = AttachTemplateHelper.getPicTemplateTypeWithGpt(mr.ocrInfo, entityNumber);
            // item1 is the template number the model chose and item2 is the request id kept for
            // tracing.
            mr.templateRequestId = templateType.item2;
            log.info("调用大模型匹配到的附件模板：" + templateType.item1);
            // A returned 999 clears both the template and its id, so processPicture ends in the
            // not-found failure.
            if ("999".equals(templateType.item1)) {
                mr.templateId = null;
                mr.attachTemplate = null;
            } else {
                // 查询对应的编码
                mr.attachTemplate = BusinessDataServiceHelper.loadSingle("fgptas_attachtemplate", new QFilter[]{
                        new QFilter("number", "=", templateType.item1)
                });
                if (mr.attachTemplate != null) {
                    mr.templateId = mr.attachTemplate.getLong("id");
                    validateTemplateEnableAndLinkBill(mr, entityNumber);
                } else {
                    // 匹配到的模板不存在，则当未匹配到模板处理
                    mr.templateId = null;
                }
            }
        } catch (KDException e) {
            // GPT调用异常
            mr.errCode = PreProcessError.GPT_CALL_EXCEPTION.getErrCode();
            // 异常编码同 GPT 调用异常
            if (PreProcessError.GPT_CALL_EXCEPTION.getErrCode().equals(e.getErrorCode().getCode())) {
                mr.errMsg = e.getMessage();
            } else {
                mr.errMsg = Arrays.toString(e.getStackTrace());
            }
            log.error("调用大模型匹配附件模板异常" + mr.errMsg, e);
        } catch (Exception e) {
            // GPT调用异常
            mr.errCode = PreProcessError.GPT_CALL_EXCEPTION.getErrCode();
            mr.errMsg = Arrays.toString(e.getStackTrace());
            log.error("调用大模型匹配附件模板异常" + mr.errMsg, e);
        }
        // Milliseconds narrowed to int.
        final int matchCost = (int) (System.currentTimeMillis() - begin);
        mr.matchTemplateCost = matchCost;
        log.info(String.format("GPT匹配附件模板，templateId = {%s}, costTime = {%s}", mr.templateId, matchCost));
    }

    private void validateTemplateEnableAndLinkBill(TemplateMatchResult mr, String entityNumber) {
        // Only the string "1" counts as enabled; any other value, including null, disables the
        // template and marks the model as involved.
        if (mr.attachTemplate != null && !"1".equals(mr.attachTemplate.getString("enable"))) {
            log.info("模板已禁用，templateId=" + mr.templateId);
            //1.模板被禁用，进行大模型审核
            mr.llmMatchTemplate = true;
            mr.attachTemplate = null;
            mr.errCode = PreProcessError.ATTACH_TEMPLATE_DISABLED.getErrCode();
            mr.errMsg = PreProcessError.ATTACH_TEMPLATE_DISABLED.getErrMsg();
        } else if (mr.attachTemplate != null) {
            // 2.如果模板启用，则校验模板关联单据是否存在对应的关联单据
            // 注意，OCR的识别结果如果已经跟关联单据冲突了，那直接不匹配模板
            DynamicObjectCollection linkBill = mr.attachTemplate.getDynamicObjectCollection("linkbill");
            // A missing or empty linked-bill list means the template applies to every bill.
            if (linkBill != null && !linkBill.isEmpty()) {
                // Compares each linked entry's fbasedataid_id with the entity number exactly.
                boolean entityMatch = linkBill.stream()
                        .anyMatch(item -> item.getString("fbasedataid_id").equals(entityNumber));
                log.info(String.format("entityNumber={%s}匹配到的附件模板{%s}，是否匹配上关联单据：{%s}", entityNumber,
                        mr.attachTemplate.getString("number"), entityMatch));
                // Clearing the template together with LINK_BILL_MISS is what makes matchTemplate
                // skip the model match.
                if (!entityMatch) {
                    mr.errCode = PreProcessError.LINK_BILL_MISS.getErrCode();
                    mr.errMsg = PreProcessError.LINK_BILL_MISS.getErrMsg();
                    mr.attachTemplate = null;
                }
            }
        }
    }

    /**
     * Empty error fields fall back to the template-not-found code and message, which is why
     * TemplateMatchResult defaults them to "".
     */
    private PreProcessResult buildFailResult(PreProcessResult preProcessResult, TemplateMatchResult mr) {
        AuditElementParseResponse response = new AuditElementParseResponse();
        response.setSuccess(false);
        response.setErrCode(StringUtils.isEmpty(mr.errCode) ? PreProcessError.ATTACH_TEMPLATE_NOT_FOUND.getErrCode() : mr.errCode);
        response.setErrMsg(StringUtils.isEmpty(mr.errMsg) ? PreProcessError.ATTACH_TEMPLATE_NOT_FOUND.getErrMsg() : mr.errMsg);

        preProcessResult.setTemplateRequestId(mr.templateRequestId);
        preProcessResult.setMatchTemplateCost(mr.matchTemplateCost);
        preProcessResult.setAuditElementParseResponse(response);
        preProcessResult.setLlmParticipateStatus(
                mr.llmMatchTemplate ? LLMParticipateStatus.MATCH_TEMPLATE : LLMParticipateStatus.NONE);
        return preProcessResult;
    }

    /**
     * Used when the template asks for no audit elements; the response has success but no data.
     */
    private PreProcessResult buildSuccessResult(PreProcessResult preProcessResult, boolean llmMatchTemplate) {
        AuditElementParseResponse response = new AuditElementParseResponse();
        response.setSuccess(true);
        preProcessResult.setAuditElementParseResponse(response);
        preProcessResult.setLlmParticipateStatus(
                llmMatchTemplate ? LLMParticipateStatus.MATCH_TEMPLATE : LLMParticipateStatus.NONE);
        return preProcessResult;
    }

    /**
     * The template must be non-null here; processPicture returns early otherwise.
     */
    private void extractAuditElements(OcrData ocrData, PreProcessResult preProcessResult, TemplateMatchResult mr) {
        DynamicObject attachTemplate = mr.attachTemplate;
        // 检查OCR结果，决定是否需要调用不同ocr
        boolean hasChangeOcrSys = checkOcrData(ocrData, attachTemplate.getDynamicObject("ocrsys"));
        // 匹配到通用模板，则插件字段也是空的
        String extractPlugin =
                resolveExtractPlugin(ocrData, attachTemplate, mr.llmMatchTemplate, hasChangeOcrSys);
        log.info("匹配到的附件模板上的提取审核要素插件：" + extractPlugin);
        // 调用具体插件解析审核要素
        IAuditElementParser parser = getParserInstance(extractPlugin);
        if (parser != null) {
            // The parser receives mr.templateId, the id of the loaded template.
            AuditElementParseResponse response = parser.parse(ocrData, mr.templateId);
            preProcessResult.setLlmParticipateStatus(
                    mr.llmMatchTemplate ? LLMParticipateStatus.MATCH_TEMPLATE : LLMParticipateStatus.NONE);
            preProcessResult.setAuditElementParseResponse(response);

            // 将OCR结果重置为成功
            ocrData.setOcrResultList(Collections.singletonList(
                    new OcrResult(true, ocrData.getOcrResultList().get(0).getResult())));
        } else {
            // 如果是通用提取，再根据ocr结果提取大模型的ocr信息
            String ocrInfo = extractOcrInfoForGpt(ocrData);
            extractWithGpt(preProcessResult, ocrInfo, attachTemplate, mr.llmMatchTemplate);
        }
    }

    /**
     * Only the first OCR result is read. BD returns the ocrDetail JSON, AL returns plain
     * Data.Content text for general results or the ocrDetail JSON otherwise, and any other system
     * returns the whole result JSON.
     */
    private String extractOcrInfoForGpt(OcrData ocrData) {
        String ocrSysNo = ocrData.getOcrSysNo();
        JSONObject ocrResult = ocrData.getOcrResultList().get(0).getResult();
        if ("BD".equals(ocrSysNo)) {
            return ocrResult.getJSONObject("ocrDetail").toJSONString();
        } else if ("AL".equals(ocrSysNo)) {
            boolean isGeneralResult = ocrResult.getBooleanValue("isGeneralResult");
            if (isGeneralResult) {
                return ocrResult.getJSONObject("ocrDetail").getJSONObject("Data").getString("Content");
            } else {
                return ocrResult.getJSONObject("ocrDetail").toJSONString();
            }
        } else {
            return ocrResult.toJSONString();
        }
    }

    /**
     * Returns the parser class name to run, or null to mean model extraction.
     */
    private String resolveExtractPlugin(OcrData ocrData,
                                        DynamicObject attachTemplate,
                                        boolean llmMatchTemplate,
                                        boolean hasChangeOcrSys) {
        String ocrSysNo = ocrData.getOcrSysNo();
        // 如果是百度OCR，是网约车行程单，且模型匹配的模板，需要从提取结果中拿到网约车类型的OCR结果
        if (!hasChangeOcrSys && "BD".equals(ocrSysNo) && llmMatchTemplate &&
                BaiDuTemplateType.TAXI_ONLINE_TICKET.getTemplateId().equals(attachTemplate.getLong("id"))) {
            JSONObject ocrResult = ocrData.getOcrResultList().get(0).getResult();
            JSONObject multipleResult = ocrResult.getJSONObject("multipleResult");
            log.info("大模型匹配到了预置的网约车行程单，获取原来的ocr结果：" + multipleResult);
            // No multiple-result block means no plugin, so extraction falls back to the model.
            if (multipleResult == null) {
                return null;
            }
            JSONArray ocrInfoArray = multipleResult.getJSONArray("words_result");
            // The first words_result item that has a result, has type taxi_online_ticket and
            // passes the probability check wins; ocrData is then rewritten to hold only that item
            // under ocrDetail. If none qualifies, the code falls through to the branch at the end,
            // which returns null because the model chose the template.
            for (int i = 0; i < ocrInfoArray.size(); i++) {
                JSONObject ocrDetail = ocrInfoArray.getJSONObject(i);
                if (ocrDetail.containsKey("result") &&
                        "taxi_online_ticket".equals(ocrDetail.get("type")) &&
                        BaiDuRequestHelper.checkBaiduMultipleProbability(ocrDetail)) {
                    JSONObject pluginExtraData = new JSONObject();
                    pluginExtraData.put("ocrDetail", ocrDetail);
                    ocrData.setOcrResultList(Collections.singletonList(new OcrResult(
                            true, pluginExtraData
                    )));
                    return attachTemplate.getString("transplugin");
                }
            }
        }
        // After a rerun, a general result always goes to model extraction.
        if (hasChangeOcrSys) {
            PictureOcrInfo pictureOcrInfo = SerializationUtils.fromJsonString
                    (ocrData.getOcrResultList().get(0).getResult().toJSONString(), PictureOcrInfo.class);
            if (!pictureOcrInfo.isGeneralResult()) {
                // 重新OCR 后的结果，匹配预置的模板，只有一样的才使用对应的预置模板插件执行，否则直接使用通用 gpt 提取
                List<Long> results = matchAttachTemplatePluginProxy.callReplaceIfPresent(plugin ->
                        plugin.match(ocrData));
                Long templateId = results.get(0);
                if (templateId == null) {
                    return null;
                }
                log.info("重新OCR后的专用结果的附件模板={}，通用提取附件模板={}", templateId, attachTemplate.getLong("id"));
                return templateId == attachTemplate.getLong("id") ? attachTemplate.getString("transplugin") : null;
            }
            return null;
        } else {
            // Without a rerun, a rule-matched template uses its own plugin while a model-matched
            // one uses model extraction.
            return llmMatchTemplate ? null : attachTemplate.getString("transplugin");
        }
    }

    private void extractWithGpt(PreProcessResult preProcessResult,
                                String ocrInfo,
                                DynamicObject attachTemplate,
                                boolean llmMatchTemplate) {
        AuditElementParseResponse response = new AuditElementParseResponse();
        long begin = System.currentTimeMillis();
        // Success is assumed up front and only cleared by a failing exception.
        response.setSuccess(true);
        try {
            Tuple<String, String> extractRes = AttachTemplateHelper.extractPicAndFormatWithGpt(
                    ocrInfo, attachTemplate.getLong("id"));
            preProcessResult.setExtractRequestId(extractRes.item2);
            response.setData(extractRes.item1);
        } catch (KDException kdException) {
            String errCode = kdException.getErrorCode().getCode();
            // An exception with the empty-template code still counts as success, with the code set
            // and no data.
            boolean success = errCode.equals(PreProcessError.EMPTY_TEMPLATE.getErrCode());
            response.setErrCode(errCode);
            response.setSuccess(success);
            if (!success) {
                response.setErrMsg(kdException.getMessage());
            }
        } catch (Exception e) {
            log.error("调用大模型提取审核要素异常：" + e.getMessage(), e);
            response.setSuccess(false);
            response.setErrCode(PreProcessError.GPT_CALL_EXCEPTION.getErrCode());
            response.setErrMsg(Arrays.toString(e.getStackTrace()));
        }
        // Timing is recorded on every path, including failures.
        final int extractCost = (int) (System.currentTimeMillis() - begin);
        log.info("大模型提取审核要素，耗时：" + extractCost);
        preProcessResult.setAuditElementParseResponse(response);
        preProcessResult.setExtractAuditElementCost(extractCost);
        // ALL means the model both matched and extracted; otherwise it only extracted.
        preProcessResult.setLlmParticipateStatus(llmMatchTemplate ? LLMParticipateStatus.ALL : LLMParticipateStatus.EXTRACT_AUDIT_ELEMENT);
    }

    /**
     * 实例化审核要素提取插件
     *
     * @return 插件实例，类名为空或实例化失败时为 null
     */
    @SuppressWarnings("unchecked")
    private IAuditElementParser getParserInstance(String plugin) {
        // A blank name skips reflection so the caller can fall back to model extraction.
        if (StringUtils.isEmpty(plugin)) {
            return null;
        }
        IAuditElementParser parser = null;
        try {
            // The class must exist and have an accessible no-argument constructor; failures are
            // logged and give null.
            Class<IAuditElementParser> clazz = (Class<IAuditElementParser>) Class.forName(plugin);
            parser = clazz.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
            log.error("实例化IOcr4Picture异常：" + e.getMessage());
        }
        return parser;
    }

    /**
     * Returns true only when the template names an OCR system different from the current one, an
     * instance can be created, the call succeeds and at least one result succeeds. Every false
     * return leaves ocrData unchanged.
     */
    private boolean checkOcrData(OcrData ocrData, DynamicObject ocrSysConfig) {
        if (ocrSysConfig == null) {
            return false;
        }
        String ocrSysNo = ocrSysConfig.getString("number");
        String oldOcrSysNo = ocrData.getOcrSysNo();
        log.info("附件模板上的OCR系统={}，通用OCR系统={}", ocrSysNo, oldOcrSysNo);
        if (ocrSysNo.equals(oldOcrSysNo)) {
            return false;
        }
        IOcr4Picture instance = OcrInstanceFactory.createOcrInstance(ocrSysConfig);
        if (instance == null) {
            return false;
        }
        OcrResponse ocrResponse = instance.getOcrResult(
                ocrData.getFileUrl(),
                ocrData.getFileType(),
                ocrData.getAttachmentSource(),
                ocrData.getSourceImgSys()
        );
        if (!ocrResponse.isSuccess()) {
            return false;
        }
        List<OcrResult> ocrResultList = ocrResponse.getData().getOcrResultList();
        List<OcrResult> successResult = ocrResultList.stream().filter(OcrResult::isSuccess).collect(Collectors.toList());
        if (successResult.isEmpty()) {
            return false;
        }
        // Only the first successful result is kept, matching later code that reads index 0.
        ocrData.setOcrSysNo(ocrSysNo);
        ocrData.setOcrResultList(Collections.singletonList(successResult.get(0)));
        return true;
    }

    /**
     * Mutable state shared by matchTemplate, matchByGpt and validateTemplateEnableAndLinkBill;
     * templateRequestId stays "" when the model is never called.
     */
    private static class TemplateMatchResult {
        DynamicObject attachTemplate;
        boolean llmMatchTemplate;
        String ocrInfo;
        String templateRequestId = "";
        String errCode = "";
        String errMsg = "";
        Long templateId;
        int matchTemplateCost;
    }

}

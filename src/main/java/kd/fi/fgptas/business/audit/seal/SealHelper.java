/*
 * Runs seal recognition for the entries of an original-document pre-audit record and merges the
 * seals it finds into each entry's audit-element JSON. handleSealOcr reloads the record by bill ID
 * and decides for each entry whether recognition is needed. It then calls a seal OCR instance or
 * reuses an earlier response, and stores the status and raw response on the entry.
 * pickSealInfoAndAppendToAuditElement turns the stored response into SealInfo items, choosing a
 * parser by vendor code and by whether the content OCR result is general, and appendSealInfo
 * writes them under "sealentry". Responses and OCR instances are cached in maps that last for one
 * handleSealOcr call.
 */
package kd.fi.fgptas.business.audit.seal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fgptas.business.audit.AuditElementStatus;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.ali.AliSealParser;
import kd.fi.fgptas.business.audit.baidu.BaiDuSealParser;
import kd.fi.fgptas.business.audit.helper.OcrInstanceFactory;
import kd.fi.fgptas.common.enums.SealPageOption;
import kd.sdk.fi.fgptas.extpoint.attachment.IOcr4Picture;
import kd.sdk.fi.fgptas.extpoint.attachment.SealInfo;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResult;

public class SealHelper {

    private static final Log log = LogFactory.getLog(SealHelper.class);

    /**
     * 从ocr结果提取盖章信息，更新到审计要素
     *
     * @param entry 分录
     */
    public static void pickSealInfoAndAppendToAuditElement(DynamicObject entry) {

        String ocrSysNo = entry.getString("ocrsys.number");
        String sealResult = entry.getString("sealresult_tag");
        // 解析成盖章结果
        SealOcrResponse sealOcrResponse = JSONObject.parseObject(sealResult, SealOcrResponse.class);
        // A response without a vendor code is treated as "BD".
        String sealOcrSysNo = sealOcrResponse.getOcrSysNo() == null ? "BD" : sealOcrResponse.getOcrSysNo();
        List<SealInfo> sealInfoList = null;
        // When seal and content recognition used the same vendor, "BD" or "AL", the content OCR
        // result can be combined with the seal response.
        if (sealOcrSysNo.equals(ocrSysNo) && ("BD".equals(ocrSysNo) || "AL".equals(ocrSysNo))) {
            // ocr系统与盖章系统相同
            String ocrResult = entry.getString("ocrresult_tag");
            if ("BD".equals(ocrSysNo)) {
                // 百度系统
                boolean isGeneralResult = isGeneralResult(ocrResult);
                // A non-general content result lets the parser match seals using that result's
                // coordinates. A general result, or one that fails to parse, falls back to the
                // seal response alone.
                if (!isGeneralResult) {
                    // ocr结果已匹配坐标
                    SealOcrResult sealOcrResult = BaiDuSealParser.pickSealResultByCoordinates(ocrResult, sealOcrResponse);
                    sealInfoList = sealOcrResult.getSealInfoList();
                } else {
                    // 提取得到结构化的印章信息
                    sealInfoList = BaiDuSealParser.transSealOcrResult(sealOcrResponse);
                }
            } else if ("AL".equals(ocrSysNo)) {
                // 阿里系统
                boolean isGeneralResult = isGeneralResult(ocrResult);
                if (!isGeneralResult) {
                    // ocr结果已匹配坐标
                    SealOcrResult sealOcrResult = AliSealParser.pickSealResultByCoordinates(ocrResult, sealOcrResponse);
                    sealInfoList = sealOcrResult.getSealInfoList();
                } else {
                    // 提取得到结构化的印章信息
                    sealInfoList = AliSealParser.transSealOcrResult(sealOcrResponse);
                }
            }

            appendSealInfo(entry, sealInfoList);
            return;

        }

        // Otherwise the seal response is interpreted on its own.
        if ("BD".equals(sealOcrSysNo)) {
            // 百度返回的盖章结果
            sealInfoList = BaiDuSealParser.transSealOcrResult(sealOcrResponse);
        } else if ("AL".equals(sealOcrSysNo)) {
            sealInfoList = AliSealParser.transSealOcrResult(sealOcrResponse);
        } else {
            // For any other vendor code the results are already structured, so each result's
            // SealInfo list is concatenated in order.
            sealInfoList = new ArrayList<>();
            List<SealOcrResult> sealOcrResultList = sealOcrResponse.getSealOcrResultList();
            for (SealOcrResult sealOcrResult : sealOcrResultList) {
                sealInfoList.addAll(sealOcrResult.getSealInfoList());
            }
        }
        appendSealInfo(entry, sealInfoList);

    }

    /**
     * 追加印章信息到审计要素结果中
     *
     * @param entry     分录
     * @param sealInfos 印章信息
     */
    private static void appendSealInfo(DynamicObject entry, List<SealInfo> sealInfos) {
        String auditElementResult = entry.getString("auditelementresult_tag");
        JSONObject auditEleJson = JSONObject.parseObject(auditElementResult);
        // A null or empty list leaves the entry as it is, so any "sealentry" written earlier
        // stays.
        if (sealInfos != null && !sealInfos.isEmpty()) {
            List<Map<String, String>> sealList = new ArrayList<>(10);
            for (SealInfo sealInfo : sealInfos) {
                // Each seal becomes a map of "seal" to the major text and "other" to the minor
                // text.
                Map<String, String> map = new HashMap<>();
                map.put("seal", sealInfo.getMajor());
                map.put("other", sealInfo.getMinor());
                sealList.add(map);
            }
            // The ordered JSONObject keeps the existing keys in their original order and adds
            // "sealentry" last, replacing any earlier value. A seal-only template extracts no
            // other elements, so there may be none to keep.
            JSONObject result = new JSONObject(true);
            if (auditEleJson != null) {
                result.putAll(auditEleJson);
            }
            result.put("sealentry", sealList);
            entry.set("auditelementresult_tag", result.toJSONString());
        }
    }

    /**
     * 判断是否为一般OCR
     *
     * @param ocrResult OCR结果
     * @return 是否为一般OCR
     */
    private static boolean isGeneralResult(String ocrResult) {
        JSONObject ocrResultJson = parseOcrResult(ocrResult);
        // An unparsable or null content result counts as general, so callers use the seal
        // response alone; a missing flag reads as false, meaning the result is not general.
        return ocrResultJson == null || ocrResultJson.getBooleanValue("isGeneralResult");
    }


    /**
     * The content OCR result as JSON, or null when it is missing or unparsable.
     */
    private static JSONObject parseOcrResult(String ocrResult) {
        try {
            return JSONObject.parseObject(ocrResult);
        } catch (Exception e) {
            log.error("解析OCR结果异常：" + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 获取盖章识别结果
     *
     * @param attach         单据附件信息
     * @param entry          分录
     * @param ocrInstanceMap 已实例化的盖章识别实例
     * @return 盖章结果
     */
    public static SealOcrResponse getSealOcrResponseByRequest(Map<String, Object> attach, DynamicObject entry, Map<Long, IOcr4Picture> ocrInstanceMap) {
        Long ocrSysId = entry.getLong("attachtemplate.sealocrsys.id");
        // The shared map is passed to the factory, so within one handleSealOcr call each OCR
        // system ID can reuse one instance.
        IOcr4Picture sealOcrInstance = OcrInstanceFactory.getOrCreateOcrInstance(ocrInstanceMap, ocrSysId);
        // OCR实例化失败
        if (sealOcrInstance == null) {
            // The failure is recorded on the entry as a status and an error JSON, and returning
            // null tells callers that no response exists.
            entry.set("sealocrstatus", SealOcrStatus.FAIL.getStatus());
            entry.set("sealresult_tag", String.format("{\"errCode\":\"%s\",\"errMsg\":\"%s\"}", PreProcessError.OCR_INSTANCE_FAILED.getErrCode(), PreProcessError.OCR_INSTANCE_FAILED.getErrMsg()));
            return null;
        }
        String fileUrl = entry.getString("relativepath");
        // The entry's relative path is used first, and the attachment URL is the fallback.
        if (StringUtils.isEmpty(fileUrl)) {
            fileUrl = (String) attach.get("url");
        }
        String attachName = entry.getString("attachname");
        // The type is the text after the last dot, so "invoice.pdf" gives "pdf". A name without a
        // dot yields the whole name, because lastIndexOf returns -1 and the substring starts at 0.
        String fileType = attachName.substring(attachName.lastIndexOf(".") + 1);
        // 识别页码范围，-1表示全部页
        int prePage = -1;
        int lastPage = -1;
        String pageType = entry.getString("attachtemplate.pageoptions");
        // Unless the template asks for all pages, its first and last page settings are passed on
        // in place of the -1 values.
        if (!SealPageOption.ALL.getCode().equals(pageType)) {
            prePage = entry.getInt("attachtemplate.prepage");
            lastPage = entry.getInt("attachtemplate.lastpage");
        }
        return sealOcrInstance.getSealOcrResult(fileUrl, fileType, prePage, lastPage);

    }

    /**
     * 获取百度识别结果
     *
     * @param sealOcrResponseMap 附件在本单据的唯一标识与识别结果的map
     * @param attach             单据附件信息
     * @param entry              分录
     * @return 盖章结果
     */
    public static SealOcrResponse getSealOcrResponseByBD(Map<String, SealOcrResponse> sealOcrResponseMap, Map<String, Object> attach, DynamicObject entry, Map<Long, IOcr4Picture> ocrInstanceMap) {
        // 先从结果中获取
        String fileId = entry.getString("uniqueid");
        // Responses are keyed by the entry's uniqueid, so several entries for the same file cause
        // one request.
        SealOcrResponse sealOcrResponse = sealOcrResponseMap.get(fileId);
        if (sealOcrResponse != null) {
            return sealOcrResponse;
        }
        SealOcrResponse sealOcrResponseByRequest = getSealOcrResponseByRequest(attach, entry, ocrInstanceMap);

        // A null response is stored too, but get then returns null for it, so a failed file is
        // requested again by the next entry.
        sealOcrResponseMap.put(fileId, sealOcrResponseByRequest);
        return sealOcrResponseByRequest;


    }

    /**
     * 获取阿里识别结果
     *
     * @param sealOcrResponseMap 附件在本单据的唯一标识与识别结果的map
     * @param attach             单据附件信息
     * @param entry              分录
     * @return 盖章结果
     */
    public static SealOcrResponse getSealOcrResponseByAL(Map<String, SealOcrResponse> sealOcrResponseMap, Map<String, Object> attach, DynamicObject entry, Map<Long, IOcr4Picture> ocrInstanceMap) {
        // 先从结果中获取
        String fileId = entry.getString("uniqueid");
        // This uses the same per-file cache as the "BD" path, kept in its own map.
        SealOcrResponse sealOcrResponse = sealOcrResponseMap.get(fileId);
        if (sealOcrResponse != null) {
            return sealOcrResponse;
        }

        String contentOcrSysNo = entry.getString("ocrsys.number");
        // 如果正文识别的结果为阿里系统结果，且为一般ocr结果，则从一般识别结果中提取印章结果
        if ("AL".equals(contentOcrSysNo)) {
            String ocrResult = entry.getString("ocrresult_tag");
            // A missing or unparsable result holds no stamp data, so, unlike in isGeneralResult, it
            // does not count as general here and the seal OCR is requested for it.
            JSONObject ocrResultJson = parseOcrResult(ocrResult);
            boolean isGeneralResult = ocrResultJson != null && ocrResultJson.getBooleanValue("isGeneralResult");
            // A general "AL" content result already contains stamp data, so the response is built
            // from it without a new request.
            if (isGeneralResult) {
                sealOcrResponse = new SealOcrResponse(true, "", "");
                SealOcrResult sealOcrResult = new SealOcrResult();
                sealOcrResult.setSuccess(true);
                // Each SubImages element adds its StampInfo object, and the list is serialized as
                // a JSON array into the result's data.
                JSONArray subImages = ocrResultJson.getJSONObject("ocrDetail").getJSONObject("Data").getJSONArray("SubImages");
                List<JSONObject> stampInfoList = subImages
                        .stream()
                        .map(json -> (((JSONObject) json).getJSONObject("StampInfo")))
                        .collect(Collectors.toList());

                sealOcrResult.setData(JSONObject.toJSONString(stampInfoList));
                sealOcrResponse.setSealOcrResultList(Collections.singletonList(sealOcrResult));
                // 设置ocr系统编码
                sealOcrResponse.setOcrSysNo("AL");
                // This built response is not cached, so it is built again for each entry that
                // shares the file.
                return sealOcrResponse;
            }
            SealOcrResponse sealOcrResponseByRequest = getSealOcrResponseByRequest(attach, entry, ocrInstanceMap);
            sealOcrResponseMap.put(fileId, sealOcrResponseByRequest);
            return sealOcrResponseByRequest;

        }
        SealOcrResponse sealOcrResponseByRequest = getSealOcrResponseByRequest(attach, entry, ocrInstanceMap);
        sealOcrResponseMap.put(fileId, sealOcrResponseByRequest);
        return sealOcrResponseByRequest;

    }

    /**
     * 处理盖章识别
     */
    public static DynamicObject handleSealOcr(DynamicObject modalPreResult, List<Map<String, Object>> attachInfoList) {
        // 重新加载最新数据
        QFilter billIdFilter = new QFilter("billid", "=", modalPreResult.getLong("billid"));
        // The record is reloaded so the entries changed and saved here are the current ones, not
        // the caller's copy.
        modalPreResult = BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new", new QFilter[]{billIdFilter});

        // 此处做了一个分分类，{万能文字识别：{文件唯一标识：识别结果}},以达到盖章识别相同文件的情况，只需请求一次接口
        Map<String, SealOcrResponse> bdSealOcrResponseMap = new HashMap<>(10);
        Map<String, SealOcrResponse> aliSealOcrResponseMap = new HashMap<>(10);
        // 已实例化的盖章识别实例
        Map<Long, IOcr4Picture> ocrInstanceMap = new HashMap<>(10);

        DynamicObjectCollection modalPreEntry = modalPreResult.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : modalPreEntry) {
            String auditEleStatus = entry.getString("auditelementstatus");
            String sealOcrStatus = entry.getString("sealocrstatus");
            // Only entries whose audit elements succeeded are considered; the others keep their
            // seal status.
            if (AuditElementStatus.SUCCESS.getStatus().equals(auditEleStatus)) {
                boolean isSealOcr = entry.getBoolean("attachtemplate.issealocr");
                String templateNo = entry.getString("attachtemplate.number");
                long sealOcrSysId = entry.getLong("attachtemplate.sealocrsys.id");
                String sealOcrSysNo = entry.getString("attachtemplate.sealocrsys.number");
                log.info(String.format("%s 是否开启印章识别：%s，印章ocr厂商编码 = %s，印章识别状态：%s", templateNo, isSealOcr, sealOcrSysNo, sealOcrStatus));
                if (!isSealOcr) {
                    entry.set("sealocrstatus", SealOcrStatus.NOT_NEED.getStatus());
                    continue;
                }
                // A template without a seal OCR system ID fails the entry with the NO_OCR_SYSTEM
                // error JSON.
                if (sealOcrSysId == 0) {
                    entry.set("sealocrstatus", SealOcrStatus.FAIL.getStatus());
                    entry.set("sealresult_tag", String.format("{\"errCode\":\"%s\",\"errMsg\":\"%s\"}", PreProcessError.NO_OCR_SYSTEM.getErrCode(), PreProcessError.NO_OCR_SYSTEM.getErrMsg()));
                    continue;
                }
                Map<String, Object> attach = findAttach(entry, attachInfoList);
                // An entry with no matching attachment is skipped and its status is not changed.
                if (attach == null) {
                    continue;
                }
                // An earlier success is not requested again; the stored response is only parsed
                // again.
                if (SealOcrStatus.SUCCESS.getStatus().equals(sealOcrStatus)) {
                    pickSealInfoAndAppendToAuditElement(entry);
                } else {
                    SealOcrResponse sealOcrResponse = null;
                    if ("BD".equals(sealOcrSysNo)) {
                        sealOcrResponse = getSealOcrResponseByBD(bdSealOcrResponseMap, attach, entry, ocrInstanceMap);
                    } else if ("AL".equals(sealOcrSysNo)) {
                        sealOcrResponse = getSealOcrResponseByAL(aliSealOcrResponseMap, attach, entry, ocrInstanceMap);
                    } else {
                        // Vendors other than "BD" and "AL" are requested every time, without the
                        // per-file cache.
                        sealOcrResponse = getSealOcrResponseByRequest(attach, entry, ocrInstanceMap);
                    }
                    // Recognition counts as successful only when a response exists and reports
                    // success.
                    boolean sealOcrSuccess = sealOcrResponse != null && sealOcrResponse.isSuccess();
                    entry.set("sealocrstatus", sealOcrSuccess ? SealOcrStatus.SUCCESS.getStatus() : SealOcrStatus.FAIL.getStatus());
                    // A null response keeps the error that getSealOcrResponseByRequest recorded.
                    entry.set("sealresult_tag", sealOcrResponse == null ? entry.getString("sealresult_tag") : JSONObject.toJSONString(sealOcrResponse));
                    if (sealOcrSuccess) {
                        pickSealInfoAndAppendToAuditElement(entry);
                    }
                }
            }
        }
        // The record is saved through saveRequiresNew, and the first saved object is returned.
        return FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{modalPreResult})[0];
    }

    /**
     * 查找附件信息
     *
     * @param entry          分录
     * @param attachInfoList 附件信息
     */
    private static Map<String, Object> findAttach(DynamicObject entry, List<Map<String, Object>> attachInfoList) {
        String entrySource = entry.getString("source");
        String uniqueId = entry.getString("uniqueid");
        // The first attachment with the same source whose attPkId, as a string, equals the entry's
        // uniqueid is returned; if none matches, the result is null.
        for (Map<String, Object> attach : attachInfoList) {
            String attachSource = (String) attach.get("source");
            if (attachSource.equals(entrySource)) {
                String fileId = String.valueOf(attach.get("attPkId"));
                // 找到了，返回
                if (uniqueId.equals(fileId)) {
                    return attach;
                }
            }
        }
        return null;
    }


}

/*
 * Reads the seal answers of the Baidu-style OCR service kept in a SealOcrResponse into SealInfo
 * items. Each successful SealOcrResult holds one page's raw reply, {result_num, result[{major
 * {words}, minor[{words}], location{left, top, width, height}}]}; a seal's major words become the
 * SealInfo major and its minor words, joined with commas, the minor.
 */
package kd.fi.fgptas.business.audit.baidu;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.fi.fgptas.extpoint.attachment.SealInfo;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResult;

/**
 * 百度印章识别结果解析
 */
public class BaiDuSealParser {

    /**
     * The seals of every successful page, in page order; an empty list when there are none.
     */
    public static List<SealInfo> transSealOcrResult(SealOcrResponse response) {
        List<SealInfo> sealInfos = new ArrayList<>();
        for (JSONObject seal : seals(response)) {
            sealInfos.add(toSealInfo(seal));
        }
        return sealInfos;
    }

    /**
     * Keeps the seals whose centre lies in the box (left, top, width, height) of the bill that the
     * multiple-invoice item in ocrResult ({isGeneralResult, ocrDetail}) located, or all seals
     * when the item has no box. The result is successful when the response is.
     */
    public static SealOcrResult pickSealResultByCoordinates(String coordinates, SealOcrResponse response) {
        JSONObject detail = JSONObject.parseObject(coordinates).getJSONObject("ocrDetail");
        Integer left = detail == null ? null : detail.getInteger("left");
        Integer top = detail == null ? null : detail.getInteger("top");
        Integer width = detail == null ? null : detail.getInteger("width");
        Integer height = detail == null ? null : detail.getInteger("height");
        List<SealInfo> sealInfos = new ArrayList<>();
        for (JSONObject seal : seals(response)) {
            JSONObject location = seal.getJSONObject("location");
            boolean inside = left == null || top == null || width == null || height == null;
            if (!inside && location != null) {
                int x = location.getIntValue("left") + location.getIntValue("width") / 2;
                int y = location.getIntValue("top") + location.getIntValue("height") / 2;
                inside = x >= left && x <= left + width && y >= top && y <= top + height;
            }
            if (inside) {
                sealInfos.add(toSealInfo(seal));
            }
        }
        SealOcrResult sealOcrResult = new SealOcrResult();
        sealOcrResult.setSuccess(response.isSuccess());
        sealOcrResult.setSealInfoList(sealInfos);
        return sealOcrResult;
    }

    /**
     * The result items of the successful pages; a failed page's data is an error text and is
     * skipped.
     */
    private static List<JSONObject> seals(SealOcrResponse response) {
        List<JSONObject> seals = new ArrayList<>();
        if (response.getSealOcrResultList() == null) {
            return seals;
        }
        for (SealOcrResult page : response.getSealOcrResultList()) {
            if (page.isSuccess() && page.getData() != null) {
                JSONArray result = JSONObject.parseObject(page.getData()).getJSONArray("result");
                for (int i = 0; result != null && i < result.size(); i++) {
                    seals.add(result.getJSONObject(i));
                }
            }
        }
        return seals;
    }

    private static SealInfo toSealInfo(JSONObject seal) {
        SealInfo sealInfo = new SealInfo();
        JSONObject major = seal.getJSONObject("major");
        sealInfo.setMajor(major == null ? "" : major.getString("words"));
        List<String> minorWords = new ArrayList<>();
        JSONArray minor = seal.getJSONArray("minor");
        for (int i = 0; minor != null && i < minor.size(); i++) {
            minorWords.add(minor.getJSONObject(i).getString("words"));
        }
        sealInfo.setMinor(String.join(",", minorWords));
        return sealInfo;
    }
}

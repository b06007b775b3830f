/*
 * Reads the seal answers of the Ali-style OCR service kept in a SealOcrResponse into SealInfo
 * items. Each successful SealOcrResult holds a JSON array of the StampInfo objects of one page's
 * sub-images, {StampCount, StampDetails[{Data{TopText, OrganizationName, OtherText, ...},
 * StampRect{CenterX, CenterY, Width, Height}}]}; a stamp's TopText (else its OrganizationName)
 * becomes the SealInfo major and its OtherText the minor.
 */
package kd.fi.fgptas.business.audit.ali;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.fi.fgptas.extpoint.attachment.SealInfo;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResult;

/**
 * 阿里印章识别结果解析
 */
public class AliSealParser {

    /**
     * The stamps of every successful page, in page order; an empty list when there are none.
     */
    public static List<SealInfo> transSealOcrResult(SealOcrResponse response) {
        List<SealInfo> sealInfos = new ArrayList<>();
        for (JSONObject stamp : stamps(response)) {
            sealInfos.add(toSealInfo(stamp));
        }
        return sealInfos;
    }

    /**
     * Keeps the stamps whose centre lies in the bounding box of the sliceRect corners (x0, y0 ..
     * x3, y3) of the mixed-invoice sub-message in ocrResult ({isGeneralResult, ocrDetail}), or all
     * stamps when it has no sliceRect. The result is successful when the response is.
     */
    public static SealOcrResult pickSealResultByCoordinates(String coordinates, SealOcrResponse response) {
        JSONObject detail = JSONObject.parseObject(coordinates).getJSONObject("ocrDetail");
        JSONObject result = detail == null ? null : detail.getJSONObject("result");
        JSONObject slice = result == null ? null : result.getJSONObject("sliceRect");
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; slice != null && i < 4; i++) {
            minX = Math.min(minX, slice.getIntValue("x" + i));
            maxX = Math.max(maxX, slice.getIntValue("x" + i));
            minY = Math.min(minY, slice.getIntValue("y" + i));
            maxY = Math.max(maxY, slice.getIntValue("y" + i));
        }
        List<SealInfo> sealInfos = new ArrayList<>();
        for (JSONObject stamp : stamps(response)) {
            JSONObject rect = stamp.getJSONObject("StampRect");
            boolean inside = slice == null;
            if (!inside && rect != null) {
                int x = rect.getIntValue("CenterX");
                int y = rect.getIntValue("CenterY");
                inside = x >= minX && x <= maxX && y >= minY && y <= maxY;
            }
            if (inside) {
                sealInfos.add(toSealInfo(stamp));
            }
        }
        SealOcrResult sealOcrResult = new SealOcrResult();
        sealOcrResult.setSuccess(response.isSuccess());
        sealOcrResult.setSealInfoList(sealInfos);
        return sealOcrResult;
    }

    /**
     * The StampDetails items of the successful pages; a sub-image without StampInfo is null in
     * the array and is skipped.
     */
    private static List<JSONObject> stamps(SealOcrResponse response) {
        List<JSONObject> stamps = new ArrayList<>();
        if (response.getSealOcrResultList() == null) {
            return stamps;
        }
        for (SealOcrResult page : response.getSealOcrResultList()) {
            JSONArray stampInfos = page.isSuccess() && page.getData() != null ? JSONArray.parseArray(page.getData()) : null;
            for (int i = 0; stampInfos != null && i < stampInfos.size(); i++) {
                JSONObject stampInfo = stampInfos.getJSONObject(i);
                JSONArray details = stampInfo == null ? null : stampInfo.getJSONArray("StampDetails");
                for (int j = 0; details != null && j < details.size(); j++) {
                    stamps.add(details.getJSONObject(j));
                }
            }
        }
        return stamps;
    }

    private static SealInfo toSealInfo(JSONObject stamp) {
        JSONObject data = stamp.getJSONObject("Data");
        SealInfo sealInfo = new SealInfo();
        if (data != null) {
            String topText = data.getString("TopText");
            sealInfo.setMajor(topText == null || topText.isEmpty() ? data.getString("OrganizationName") : topText);
            sealInfo.setMinor(data.getString("OtherText"));
        }
        return sealInfo;
    }
}

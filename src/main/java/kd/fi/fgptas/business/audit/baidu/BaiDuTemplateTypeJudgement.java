/*
 * Resolves a BaiDuTemplateType from an image type code, given either directly or read from the
 * "type" field of an OCR result JSON; both paths end in BaiDuTemplateType.match4String.
 */
package kd.fi.fgptas.business.audit.baidu;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 百度审单判断当前影像的格式
 */
public class BaiDuTemplateTypeJudgement {
    private static final Log log = LogFactory.getLog(BaiDuTemplateTypeJudgement.class);

    /**
     * 通过影像类型判断当前影像代表的百度审单模板类型
     *
     * @param number 影像的类型
     * @return 百度审单模板类型
     */
    public static BaiDuTemplateType determineType(String number) {

        return BaiDuTemplateType.match4String(number);
    }

    /**
     * 通过OCR结果判断当前影像代表的百度审单模板类型
     */
    public static BaiDuTemplateType determineType4OCRResult(JSONObject ocr) {
        String type = typeFromOCRResult(ocr);

        return determineType(type);
    }

    /**
     * 从OCR结果解析影像类型
     */
    private static String typeFromOCRResult(JSONObject ocr) {
        String type = null;
        try {
            // Any exception here, including one from a null ocr, is logged, and a null type is
            // then passed on to match4String.
            type = ocr.getString("type");
        } catch (Exception e) {
            log.error("输入格式无法识别：" + ocr, e);
        }
        return type;
    }
}

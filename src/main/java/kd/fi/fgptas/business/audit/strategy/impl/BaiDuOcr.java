/*
 * Turns Baidu OCR helper results into the platform's OCR response objects and tags each one with
 * the system code "BD". getOcrResult fetches a PictureOcrInfo, converts it through transOcrResult
 * into OcrResult entries and takes success from the helper's isError check on the raw detail.
 * geMultiScanPdfOrcResult does the same for one page of a multi-document scan but keeps the raw
 * JSON as it is. getSealOcrResult only relays the helper's seal response. The first two methods
 * never throw: every exception becomes a failed response that carries an error code.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.baidu.BaiDuRequestHelper;
import kd.fi.fgptas.business.audit.pojo.PictureOcrInfo;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentSource;
import kd.sdk.fi.fgptas.extpoint.attachment.IOcr4Picture;
import kd.sdk.fi.fgptas.extpoint.attachment.MultiScanPdfOrcData;
import kd.sdk.fi.fgptas.extpoint.attachment.MultiScanPdfOrcResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResult;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResponse;

public class BaiDuOcr implements IOcr4Picture {
    private static final Log log = LogFactory.getLog(BaiDuOcr.class);

    /**
     * OCR扫描接口
     *
     * @param filePath        待扫描的文件路径
     * @param fileType        待扫描的文件类型
     * @param attachmentSource 附件来源
     * @param sourceImgSys    源图片来源系统
     */
    @Override
    public OcrResponse getOcrResult(String filePath, String fileType, AttachmentSource attachmentSource, String sourceImgSys) {
        log.info(String.format("百度OCR：filePath = %s, fileType = %s", filePath, fileType));
        OcrResponse ocrResponse = new OcrResponse();
        try {
            PictureOcrInfo ocrInfo = BaiDuRequestHelper.getOcrResult(filePath, fileType);

            OcrData ocrData = new OcrData();
            ocrData.setAttachmentSource(attachmentSource);
            ocrData.setOcrSysNo("BD");
            ocrData.setFileType(fileType);
            ocrData.setSourceImgSys(sourceImgSys);
            ocrData.setFileUrl(filePath);
            // 待分类的OCR识别数据
            ocrData.setOcrResultList(transOcrResult(ocrInfo));

            JSONObject result = ocrInfo.getOcrDetail();
            // On failure the converted data is still attached, so callers can inspect what came
            // back along with the error code.
            boolean isSuccess = !BaiDuRequestHelper.isError(result);
            ocrResponse.setSuccess(isSuccess);
            ocrResponse.setData(ocrData);
            if (!isSuccess) {
                ocrResponse.setErrCode(PreProcessError.OCR_FAILED.getErrCode());
                ocrResponse.setErrMsg(result == null ? "" : result.toJSONString());
            }
        } catch (KDException ex) {
            ocrResponse.setSuccess(false);
            String code = ex.getErrorCode().getCode();
            ocrResponse.setErrCode(code);
            // A KDException code is kept only if PreProcessError knows it; any other code is
            // replaced by GET_OCR_RESULT_EXCEPTION, so callers only ever see known codes.
            if (PreProcessError.contains(code)) {
                ocrResponse.setErrCode(code);
            } else {
                ocrResponse.setErrCode(PreProcessError.GET_OCR_RESULT_EXCEPTION.getErrCode());
            }
            ocrResponse.setErrMsg(ex.getMessage());
        } catch (Exception e) {
            // Every other exception is logged, and its stack trace becomes the error message.
            log.info("获取OCR结果异常：" + e.getMessage(), e);
            ocrResponse.setSuccess(false);
            ocrResponse.setErrCode(PreProcessError.GET_OCR_RESULT_EXCEPTION.getErrCode());
            ocrResponse.setErrMsg(Arrays.toString(e.getStackTrace()));
        }
        return ocrResponse;
    }

    /**
     * 多票据图片扫描接口
     *
     * @param filePath 待扫描的文件路径
     * @param fileNum  文件序号
     */
    @Override
    public MultiScanPdfOrcResponse geMultiScanPdfOrcResult(String filePath, int fileNum) {
        log.info(String.format("百度OCR：filePath = %s, fileNum = %s", filePath, fileNum));
        MultiScanPdfOrcResponse ocrResponse = new MultiScanPdfOrcResponse();
        try {
            // The helper returns the raw JSON, and the error check below looks only at its nested
            // "result" object.
            JSONObject ocrResult = BaiDuRequestHelper.geMultiScanPdfOrcResult(filePath, fileNum);
            MultiScanPdfOrcData orcData = new MultiScanPdfOrcData();
            orcData.setOcrSysNo("BD");
            orcData.setFileUrl(filePath);
            orcData.setResult(ocrResult);
            // The page number is set on every path, including both catch branches, so a caller can
            // always tell which page a response belongs to.
            ocrResponse.setPageNum(fileNum);

            JSONObject result = ocrResult.getJSONObject("result");
            boolean isSuccess = !BaiDuRequestHelper.isError(result);
            ocrResponse.setSuccess(isSuccess);
            ocrResponse.setData(orcData);
            if (!isSuccess) {
                ocrResponse.setErrCode(PreProcessError.OCR_FAILED.getErrCode());
                // If "result" is absent, the message falls back to an empty string.
                ocrResponse.setErrMsg(result == null ? "" : result.toJSONString());
            }
        } catch (KDException ex) {
            ocrResponse.setSuccess(false);
            ocrResponse.setPageNum(fileNum);
            // Unlike getOcrResult, the exception's code is passed through without mapping, and the
            // message comes from the error code, not from the exception.
            ocrResponse.setErrCode(ex.getErrorCode().getCode());
            ocrResponse.setErrMsg(ex.getErrorCode().getMessage());
        } catch (Exception e) {
            log.info("获取OCR结果异常：" + e.getMessage(), e);
            ocrResponse.setSuccess(false);
            ocrResponse.setPageNum(fileNum);
            ocrResponse.setErrCode(PreProcessError.GET_OCR_RESULT_EXCEPTION.getErrCode());
            ocrResponse.setErrMsg(e.getMessage());
        }
        return ocrResponse;
    }

    @Override
    public SealOcrResponse getSealOcrResult(String fileUrl, String fileType, int prePageNum, int lastPageNum) {
        // Exceptions from the helper are not caught here and reach the caller.
        SealOcrResponse sealOcrResponse = BaiDuRequestHelper.sealOcr(fileUrl, fileType, prePageNum, lastPageNum);
        sealOcrResponse.setOcrSysNo("BD");
        return sealOcrResponse;
    }

    /**
     * 转化OCR结果数据
     *
     * @param ocrInfo OCR结果体
     * @return 转化后的结果
     */
    private List<OcrResult> transOcrResult(PictureOcrInfo ocrInfo) {
        // Builds one of two shapes, each marked with isGeneralResult so MatchTemplate can tell
        // them apart. A classified result gives one entry per item of words_result. A general
        // result gives a single entry that also carries multipleResult.
        List<OcrResult> resultList = new ArrayList<>(10);
        boolean isGeneralResult = ocrInfo.isGeneralResult();
        if (!isGeneralResult) {
            JSONObject ocrResult = ocrInfo.getOcrDetail();
            Integer scanResultNum = ocrResult.getInteger("words_result_num");
            // A missing, zero or negative count gives an empty list.
            if (scanResultNum == null || scanResultNum <= 0) {
                return resultList;
            }

            JSONArray ocrInfoArray = ocrResult.getJSONArray("words_result");
            // The loop is bounded by words_result_num, not by the array's own size. For example, a
            // count of 3 reads indexes 0 to 2 and adds three entries.
            for (int i = 0; i < scanResultNum; i++) {
                JSONObject result = new JSONObject();
                JSONObject ocrDetail = ocrInfoArray.getJSONObject(i);
                boolean success = false;
                // An item counts as successful only when it has a "result" key; items without one
                // are still added, flagged false.
                if (ocrDetail.containsKey("result")) {
                    success = true;
                }
                result.put("isGeneralResult", false);
                result.put("ocrDetail", ocrDetail);
                resultList.add(new OcrResult(success, result));
            }
        } else {
            JSONObject result = new JSONObject();
            result.put("isGeneralResult", true);

            JSONObject generalResult = ocrInfo.getOcrDetail();
            if (BaiDuRequestHelper.isError(generalResult)) {
                // Throwing here sends getOcrResult into its KDException branch with
                // GET_OCR_RESULT_EXCEPTION and the raw detail as the message.
                throw new KDException(new ErrorCode(PreProcessError.GET_OCR_RESULT_EXCEPTION.getErrCode(), generalResult == null ? "" : generalResult.toJSONString()));
            }
            result.put("ocrDetail", generalResult);
            result.put("multipleResult", ocrInfo.getMultipleResult());
            // A general result that passes the error check is always marked successful.
            resultList.add(new OcrResult(true, result));
        }
        return resultList;
    }
}

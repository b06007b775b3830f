/*
 * Runs picture OCR, multi-page scanned PDF OCR and seal OCR through AliOcrRequestHelper, and wraps
 * each result in the response type the extension point expects, tagged with OCR system number
 * "AL". For single files, getOcrResult reads a configured scope value to pick either the
 * mixed-invoice request or the all-text request. It then turns the resulting PictureOcrInfo into
 * OcrResult entries through transOcrResult. Failures from the request, the conversion or the error
 * check come back as an unsuccessful response with an error code rather than as an exception,
 * except in seal OCR, which has no handling of its own. All static fields are constants, so calls
 * share no mutable state.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.ali.AliOcrRequestHelper;
import kd.fi.fgptas.business.audit.idi.util.ParameterConfig;
import kd.fi.fgptas.business.audit.pojo.PictureOcrInfo;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentSource;
import kd.sdk.fi.fgptas.extpoint.attachment.IOcr4Picture;
import kd.sdk.fi.fgptas.extpoint.attachment.MultiScanPdfOrcData;
import kd.sdk.fi.fgptas.extpoint.attachment.MultiScanPdfOrcResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResult;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResponse;

/**
 * @description: 阿里云识别实现
 */
public class AliOcr implements IOcr4Picture
{
    private static final Log log = LogFactory.getLog(AliOcr.class);
    
    /**
     * 支持混贴的回路配置项
     */
    private final static String ALI_MIX_INVOICE_OCR_SCOPE = "ali_mixinvoice_ocr_scope";
    
    /**
     * 回路配置项范围
     */
    private final static List<String> SCOPE_LIST = Arrays.asList( "all", "img", "at", "none" );
    
    /**
     * Sources that turn on the mixed-invoice path when the scope value is "at"; IMAGE_SYSTEM is
     * deliberately absent because it belongs to the "img" value.
     */
    private final static Set<AttachmentSource> TARGET_SOURCES = EnumSet.of(
            AttachmentSource.ATTACHMENT,
            AttachmentSource.ATTACHMENT_FIELD,
            AttachmentSource.EXTERNAL_SYSTEM );
    
    /**
     * Chooses the request path from configuration and the attachment source, and converts the
     * helper's output into OcrData. Success is then judged by AliOcrRequestHelper.isError on the
     * raw detail.
     */
    @Override
    public OcrResponse getOcrResult( String filePath, String fileType, AttachmentSource attachmentSource, String sourceImgSys )
    {
        String aliMixInvoiceOcrScope = ParameterConfig.getParameterValue( ALI_MIX_INVOICE_OCR_SCOPE );
        // A missing or empty parameter behaves exactly like "all", so every source takes the
        // mixed-invoice path.
        if (StringUtils.isEmpty( aliMixInvoiceOcrScope ))
        {
            // 默认全局生效
            aliMixInvoiceOcrScope = "all";
        }
        // Worked cases: "img" with IMAGE_SYSTEM gives true, "img" with ATTACHMENT gives false, and
        // "at" with EXTERNAL_SYSTEM gives true. "none" is in SCOPE_LIST and matches no clause, so
        // it gives false. An unlisted value such as "ALL" (the match is case-sensitive) gives true
        // through the last clause.
        boolean doMixInvoice = "all".equals( aliMixInvoiceOcrScope ) ||
                        ("img".equals( aliMixInvoiceOcrScope ) && AttachmentSource.IMAGE_SYSTEM == attachmentSource) ||
                        ("at".equals( aliMixInvoiceOcrScope ) && TARGET_SOURCES.contains( attachmentSource )) ||
                        !SCOPE_LIST.contains( aliMixInvoiceOcrScope );  // 不在预设范围内默认全局企业
        
        log.info( "当前混贴范围参数值为{}，附件来源{}，是否先走混贴票据{}", aliMixInvoiceOcrScope, attachmentSource, doMixInvoice );
        OcrResponse ocrResponse = new OcrResponse();
        try
        {
            log.info( String.format( "阿里云OCR：filePath = %s, fileType = %s", filePath, fileType ) );
            PictureOcrInfo ocrResult;
            if (doMixInvoice)
            {
                ocrResult = AliOcrRequestHelper.mixInvoiceAndAllTxtOcr( filePath, fileType );
            }
            else
            {
                // The all-text path builds its own PictureOcrInfo from the "isGeneralResult" flag
                // and the "result" string, parsed again as JSON. No multiple result is set on this
                // path.
                JSONObject allTxtResult = AliOcrRequestHelper.allTxtOcr( filePath, fileType );
                ocrResult = new PictureOcrInfo();
                ocrResult.setIsGeneralResult( allTxtResult.getBooleanValue( "isGeneralResult" ) );
                ocrResult.setOcrDetail( JSONObject.parseObject( allTxtResult.getString( "result" ) ) );
            }
            
            OcrData ocrData = new OcrData();
            ocrData.setAttachmentSource( attachmentSource );
            ocrData.setOcrSysNo( "AL" );
            ocrData.setFileType( fileType );
            ocrData.setSourceImgSys( sourceImgSys );
            ocrData.setFileUrl( filePath );
            // transOcrResult throws KDException when the detail is null, empty or carries "Code"
            // or "Message". Control then jumps to the KDException handler, and the data and
            // success flag below are never set.
            ocrData.setOcrResultList( transOcrResult( ocrResult ) );
            
            JSONObject result = ocrResult.getOcrDetail();
            boolean isSuccess = !AliOcrRequestHelper.isError( result );
            ocrResponse.setSuccess( isSuccess );
            ocrResponse.setData( ocrData );
            if (!isSuccess)
            {
                // A detail that passes conversion but is flagged by isError is reported as
                // OCR_FAILED, with the whole detail JSON as the message.
                ocrResponse.setErrCode( PreProcessError.OCR_FAILED.getErrCode() );
                ocrResponse.setErrMsg( result == null ? "" : result.toJSONString() );
            }
        }
        catch (KDException e)
        {
            ocrResponse.setSuccess( false );
            // The exception's own code is kept only when PreProcessError recognises it; any other
            // code is replaced by GET_OCR_RESULT_EXCEPTION.
            String code = e.getErrorCode().getCode();
            ocrResponse.setErrCode( code );
            if(PreProcessError.contains( code )) {
                ocrResponse.setErrCode( code );
            } else {
                ocrResponse.setErrCode( PreProcessError.GET_OCR_RESULT_EXCEPTION.getErrCode() );
            }
            ocrResponse.setErrMsg( e.getMessage() );
        }
        catch (Exception e)
        {
            // Any other exception is logged with its stack trace and mapped to
            // GET_OCR_RESULT_EXCEPTION.
            log.info( "获取OCR结果异常：" + e.getMessage(), e );
            ocrResponse.setSuccess( false );
            ocrResponse.setErrCode( PreProcessError.GET_OCR_RESULT_EXCEPTION.getErrCode() );
            ocrResponse.setErrMsg( e.getMessage() );
        }
        return ocrResponse;
    }
    
    /**
     * Sends the scanned PDF and page count to the helper and stores the full JSON as the result.
     * Success is judged only on its "result" child, and the page count is echoed on every path,
     * including failures.
     */
    @Override
    public MultiScanPdfOrcResponse geMultiScanPdfOrcResult(String filePath, int fileNum)
    {
        log.info( String.format( "阿里云OCR：filePath = %s, fileNum = %s", filePath, fileNum ) );
        MultiScanPdfOrcResponse ocrResponse = new MultiScanPdfOrcResponse();
        try
        {
            JSONObject ocrResult = AliOcrRequestHelper.getMultiPdfOcrResult(filePath, fileNum);
            MultiScanPdfOrcData orcData = new MultiScanPdfOrcData();
            orcData.setOcrSysNo("AL");
            orcData.setFileUrl(filePath);
            orcData.setResult(ocrResult);
            ocrResponse.setPageNum(fileNum);

            JSONObject result = ocrResult.getJSONObject("result");
            boolean isSuccess = !AliOcrRequestHelper.isError(result);
            ocrResponse.setSuccess(isSuccess);
            ocrResponse.setData(orcData);
            if (!isSuccess)
            {
                // Unlike getOcrResult, a detail flagged as an error is reported here as
                // GET_OCR_RESULT_EXCEPTION, not OCR_FAILED.
                ocrResponse.setErrCode(PreProcessError.GET_OCR_RESULT_EXCEPTION.getErrCode());
                ocrResponse.setErrMsg(result == null ? "" : result.toJSONString());
            }
        }
        catch (KDException e)
        {
            ocrResponse.setSuccess( false );
            ocrResponse.setPageNum(fileNum);
            // The KDException's code is passed through without a PreProcessError check, and the
            // message comes from the ErrorCode rather than from the exception.
            ocrResponse.setErrCode( e.getErrorCode().getCode() );
            ocrResponse.setErrMsg( e.getErrorCode().getMessage() );

        }
        catch (Throwable e)
        {
            // Throwable is caught here, so errors as well as exceptions become a failed response.
            log.info( "获取 Ali OCR结果异常：" + e.getMessage(), e );
            ocrResponse.setSuccess( false );
            ocrResponse.setPageNum(fileNum);
            ocrResponse.setErrCode( PreProcessError.GET_OCR_RESULT_EXCEPTION.getErrCode() );
            ocrResponse.setErrMsg( e.getMessage() );
        }
        return ocrResponse;
    }

    @Override
    public SealOcrResponse getSealOcrResult( String fileUrl, String fileType, int prePageNum, int lastPageNum )
    {
        // No try block: anything the helper throws propagates to the caller, and only the system
        // number is added to its response.
        SealOcrResponse sealOcrResponse = AliOcrRequestHelper.sealOcr( fileUrl, fileType, prePageNum, lastPageNum );
        sealOcrResponse.setOcrSysNo( "AL" );
        return sealOcrResponse;
    }
    
    /**
     * Converts the detail into a list in one of two shapes. A non-general detail yields one entry
     * per sub-message, while a general detail yields exactly one entry that is always marked
     * successful.
     */
    private List<OcrResult> transOcrResult( PictureOcrInfo ocrInfo )
    {
        List<OcrResult> resultList = new ArrayList<>( 10 );
        boolean isGeneralResult = ocrInfo.isGeneralResult();
        if (!isGeneralResult)
        {
            JSONObject ocrResult = ocrInfo.getOcrDetail();
            // Error responses are recognised by a "Code" or "Message" key. The message uses an
            // empty string when the detail is null, because null cannot be serialised.
            if (ocrResult == null || ocrResult.isEmpty() || ocrResult.containsKey( "Code" ) || ocrResult.containsKey( "Message" ))
            {
                throw new KDException( new ErrorCode( PreProcessError.GET_OCR_RESULT_EXCEPTION.getErrCode(),
                                                ocrResult == null ? "" : ocrResult.toJSONString() ) );
            }
            // "Data" holds a JSON string that must be parsed again. Its "count" drives the loop
            // over "subMsgs": with a count of 2, the first two sub-messages each become an entry.
            // A missing or zero count gives an empty list and no exception.
            JSONObject data = JSONObject.parseObject( ocrResult.getString( "Data" ) );
            Integer scanResultNum = data.getInteger( "count" );
            if (scanResultNum != null && scanResultNum > 0)
            {
                JSONArray ocrInfoArray = data.getJSONArray( "subMsgs" );
                for (int i = 0; i < scanResultNum; ++i)
                {
                    JSONObject result = new JSONObject();
                    JSONObject ocrDetail = ocrInfoArray.getJSONObject( i );
                    boolean success = false;
                    // A sub-message counts as recognised only when it has a "result" key;
                    // otherwise it is still added, with success false.
                    if (ocrDetail.containsKey( "result" ))
                    {
                        success = true;
                    }
                    result.put( "isGeneralResult", false );
                    result.put( "ocrDetail", ocrDetail );
                    resultList.add( new OcrResult( success, result ) );
                }
            }
        } else
        {
            JSONObject ocrResult = ocrInfo.getOcrDetail();
            if (ocrResult == null || ocrResult.isEmpty() || ocrResult.containsKey( "Code" ) || ocrResult.containsKey( "Message" ))
            {
                throw new KDException( new ErrorCode( PreProcessError.GET_OCR_RESULT_EXCEPTION.getErrCode(),
                                                ocrResult == null ? "" : ocrResult.toJSONString() ) );
            }
            JSONObject result = new JSONObject();
            result.put( "isGeneralResult", true );
            result.put( "ocrDetail", ocrResult );
            // The general entry also carries the mixed-invoice multiple result. On the all-text
            // path this was never set.
            result.put( "multipleResult", ocrInfo.getMultipleResult() );
            resultList.add( new OcrResult( true, result ) );
        }
        return resultList;
    }
}

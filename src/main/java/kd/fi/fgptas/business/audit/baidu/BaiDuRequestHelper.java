/*
 * Sends files to a remote OCR service for invoice recognition, general text recognition and seal
 * detection, reading the endpoint and client credentials from the OCR system config record
 * numbered BD. Each public entry point loads that config, resets a per-thread retry counter to one
 * and clears it afterwards. The private workers get an access token from the app cache or the
 * token endpoint, post a Base64, URL-encoded file parameter and parse the JSON reply. When a reply
 * carries an invalid-token error code, the worker drops the cached token, spends the retry and
 * calls itself once more. Invoice recognition first tries the specialised multiple-invoice
 * endpoint and falls back to general text recognition when callOcr2 judges the result unusable.
 */
package kd.fi.fgptas.business.audit.baidu;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.helper.PdfParseHelper;
import kd.fi.fgptas.business.audit.idi.util.ParameterConfig;
import kd.fi.fgptas.business.audit.pojo.PictureOcrInfo;
import kd.fi.fgptas.business.audit.util.Base64Util;
import kd.fi.fgptas.business.audit.util.HttpUtil;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * All members are static; the only shared state is the per-thread retry counter and the
 * application-wide cached token.
 */
public class BaiDuRequestHelper {

    private static final Log log = LogFactory.getLog(BaiDuRequestHelper.class);

    /** 专用OCR识别 url*/
    private static final String OCR_1 = "/rest/2.0/ocr/v1/multiple_invoice";

    /** 通用OCR识别 url */
    private static final String OCR_2 = "/rest/2.0/ocr/v1/accurate_basic";

    /** 印章OCR识别 url */
    private static final String SEAL_OCR = "/rest/2.0/ocr/v1/seal";

    /** 获取token url*/
    private static final String GET_TOKEN = "/oauth/2.0/token?grant_type=client_credentials&client_id=%s&client_secret=%s";

    /** AK失效状态码 */
    private static final Set<Integer> CODE_OF_INVALID_TOKEN = new HashSet<>(Arrays.asList(100, 110, 111));

    /** 最多重试次数 */
    private static final ThreadLocal<Integer> RETRY_TIMES = ThreadLocal.withInitial(() -> 1);

    /** AK缓存key */
    private static final String ACCESS_TOKEN_KEY = "baidu_access_token";

    /** AK缓存所在的应用 */
    private static final String APP_KEY = "fgptas";

    /**
     *
     * orc识别
     *
     * @param fileFullPath - 图片文件路径
     * @param type - 文件类型，pdf/ofd，其余按图片处理
     */
    public static PictureOcrInfo getOcrResult(String fileFullPath, String type) {
        // Throws NO_OCR_SYSTEM before any file is read if the BD config record is missing.
        DynamicObject ocrSysConfig = getBDOcrSysConfig();

        String domain = ocrSysConfig.getString("url");
        String clientId = ocrSysConfig.getString("clientid");
        String clientSecret = ocrSysConfig.getString("clientsecret");
        // Reset on every call so a counter left at 0 by earlier work on the same thread cannot
        // deny this request its retry.
        RETRY_TIMES.set(1);
        PictureOcrInfo result = getOcrResult0(fileFullPath, type, domain, clientId, clientSecret);

        // Removed rather than set to 0 so the thread-local holds nothing between calls; on failure
        // getOcrResult0 has already removed it before the exception passes through here.
        RETRY_TIMES.remove();
        return result;
    }
    /**
     * pdf 扫描件按页识别
     * @param fileFullPath 文件路径
     * @param fileNum 要识别的页码
     */
    public static JSONObject geMultiScanPdfOrcResult(String fileFullPath,int fileNum) {
        DynamicObject ocrSysConfig = getBDOcrSysConfig();
        String domain = ocrSysConfig.getString("url");
        String clientId = ocrSysConfig.getString("clientid");
        String clientSecret = ocrSysConfig.getString("clientsecret");
        RETRY_TIMES.set(1);
        // Calls the private overload, which recognises only page fileNum with the general
        // endpoint; the returned object wraps the parsed reply under the key result.
        JSONObject result = geMultiScanPdfOrcResult(fileFullPath, domain, clientId,clientSecret,fileNum);

        RETRY_TIMES.remove();
        return result;
    }

    /**
     * 印章检测
     */
    public static SealOcrResponse sealOcr(String filePath, String fileType, int prePageNum, int lastPageNum) {

        // The download happens outside the main try, so a failure here propagates as a KDException
        // with FILE_DOWNLOAD_FAILED instead of becoming a failed response.
        InputStream is = null;
        try {
            is = filePath.startsWith("http") ? HttpUtil.getInputStreamByHttpUrl(filePath)
                    : FileServiceFactory.getAttachmentFileService().getInputStream(filePath);
        } catch (Exception e) {
            throw new KDException(new ErrorCode(PreProcessError.FILE_DOWNLOAD_FAILED.getErrCode(), e.getMessage()));
        }


        // Starts as success and is returned only when nothing threw; failures of single pages are
        // recorded in their own SealOcrResult entries instead.
        SealOcrResponse sealOcrResponse = new SealOcrResponse(true,null, null);
        try {
            DynamicObject bdOcrSysConfig = getBDOcrSysConfig();
            String domain = bdOcrSysConfig.getString("url");
            String clientId = bdOcrSysConfig.getString("clientid");
            String clientSecret = bdOcrSysConfig.getString("clientsecret");

            ArrayList<SealOcrResult> sealOcrResults = new ArrayList<>();

            if ("pdf".equalsIgnoreCase(fileType)) {
                try (PDDocument pdDocument = PDDocument.load(is);
                     PDDocument newDoc = new PDDocument()){
                    int totalPageNum = pdDocument.getNumberOfPages();
                    // TreeSet orders the one-based page numbers and drops duplicates when the
                    // leading and trailing ranges overlap, e.g. 3 pages with both counts 2 yields
                    // pages 1, 2 and 3 once each.
                    Set<Integer> pageNumSet = new TreeSet<>();
                    // Indexes here are zero-based. Example: 10 pages, prePageNum 2, lastPageNum 3
                    // gives lastPageBegin 7, so indexes 0, 1 and 7, 8, 9 are kept and pages 1, 2,
                    // 8, 9, 10 are sent. lastPageNum 0 puts lastPageBegin at the end, so only the
                    // leading pages are kept.
                    int lastPageBegin = lastPageNum == 0 ? totalPageNum : totalPageNum - lastPageNum;
                    if (prePageNum == -1 && lastPageNum == -1) {
                        // 前后页数均为-1时识别全部页
                        lastPageBegin = 0;
                    }
                    for (int i = 0; i < totalPageNum; i++) {
                        // A negative prePageNum keeps no leading page, so prePageNum -1 with
                        // lastPageNum 0 selects nothing and the response carries an empty list.
                        if (i < prePageNum || i >= lastPageBegin) {
                            pageNumSet.add(i + 1);
                        }
                    }

                    log.info("{}总页数{}，需要识别的页码集合{}", filePath, totalPageNum, pageNumSet.toString());

                    for (int pageNum : pageNumSet) {
                        // newDoc holds exactly one page at save time: the page is added, the
                        // one-page document is serialised, and then it is removed at index 0
                        // before the next page; without the removal, later saves would carry every
                        // earlier page too.
                        newDoc.addPage(pdDocument.getPage(pageNum - 1));
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                        newDoc.save(byteArrayOutputStream);
                        byte[] pageBytes = byteArrayOutputStream.toByteArray();

                        String imgStr = Base64Util.encode(pageBytes);
                        // Each page is sent as its own one-page PDF, hence pdf_file_num=1 whatever
                        // the original page number; that number is passed separately for metrics
                        // and the result.
                        String imgParam = "pdf_file=" + URLEncoder.encode(imgStr, "UTF-8") + "&pdf_file_num=1";
                        // All pages share this thread's retry counter, so once one page has used
                        // the token refresh, a later invalid-token reply on another page is
                        // returned as a failure without retry.
                        sealOcrResults.add(getSealOcr(filePath, pageNum, imgParam, domain, clientId, clientSecret));

                        newDoc.removePage(0);
                    }
                }
            } else {
                // Non-PDF input is sent whole as one request labelled page 1; getParam picks
                // image= or ofd_file= from fileType and reads the file again by path.
                sealOcrResults.add(getSealOcr(filePath, 1, getParam(filePath, fileType), domain, clientId, clientSecret));
            }

            sealOcrResponse.setSealOcrResultList(sealOcrResults);
        } catch (KDException e) {
            return new SealOcrResponse(false, e.getErrorCode().getCode(), e.getErrorCode().getMessage());
        } catch (Throwable e) {
            log.error("印章OCR识别失败：" + e.getMessage(), e);
            return new SealOcrResponse(false, PreProcessError.FILE_ENCODE_ERROR.getErrCode(), PreProcessError.FILE_ENCODE_ERROR.getErrMsg());
        } finally {
            // Removed as in getOcrResult, so the next call on this pooled thread has its retry.
            RETRY_TIMES.remove();
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    log.error("关闭流失败：" + e.getMessage(), e);
                }
            }
        }
        return sealOcrResponse;
    }


    /**
     * 获取AK
     *
     * @param clientId
     * @param clientSecret
     * @param url
     */
    private static String getToken(String clientId, String clientSecret, String url) throws Exception {
        // A cached token is reused by all threads until a failure path removes it; this method
        // does not check its age.
        String accessToken = AppCache.get(APP_KEY).get(ACCESS_TOKEN_KEY, String.class);
        // The literal "null" is rejected because a reply without access_token is stored as the
        // string "null" by the concatenation below.
        if (StringUtils.isNotBlank(accessToken) && !"null".equalsIgnoreCase(accessToken)) {
            return accessToken;
        }

        // Credentials are only required when no cached token exists.
        if (StringUtils.isAnyBlank(clientId, clientSecret)) {
            throw new KDException(new ErrorCode(PreProcessError.OCR_CONFIG_MISS_PARAM.getErrCode(), PreProcessError.OCR_CONFIG_MISS_PARAM.getErrMsg()));
        }

        try {
            // The id and secret are formatted into the query string as given, without URL
            // encoding.
            String fullUrl = url + String.format(GET_TOKEN, clientId, clientSecret);
            String tokenResult = HttpClientUtils.get(fullUrl, 10_000, 30_000);
            LinkedHashMap<String, Object> result = SerializationUtils.fromJsonString(tokenResult, LinkedHashMap.class);
            if (isError(result)) {
                log.error("get token fail:" + result);
                AppCache.get(APP_KEY).remove(ACCESS_TOKEN_KEY);
                throw new KDException(new ErrorCode(PreProcessError.GET_OCR_TOKEN_EXCEPTION.getErrCode(), result.toString()));
            }
            // A reply that lacks access_token but has no error key passes isError and is cached as
            // "null", which the check above treats as absent on the next call.
            accessToken = result.get("access_token") + "";
            AppCache.get(APP_KEY).put(ACCESS_TOKEN_KEY, accessToken);
        } catch (Exception e) {
            // This also catches the KDException thrown above, so every failure leaves with
            // GET_OCR_TOKEN_EXCEPTION and the inner message.
            throw new KDException(new ErrorCode(PreProcessError.GET_OCR_TOKEN_EXCEPTION.getErrCode(), e.getMessage()));
        }

        return accessToken;
    }


    /**
     * orc识别
     *
     * @param filePath     - 图片文件路径
     * @param type         - 文件类型，pdf/ofd，其余按图片处理
     * @param ocrDomain    - 百度域名
     * @param clientId     - 百度客户端id
     * @param clientSecret - 百度客户端密码
     */
    private static PictureOcrInfo getOcrResult0(String filePath, String type, String ocrDomain, String clientId, String clientSecret) {
        try {
            JSONObject result = null;
            JSONObject multipleResult = null;
            boolean isGeneralResult = false;
            String accessToken = getToken(clientId, clientSecret, ocrDomain);
            // The file is downloaded and encoded once; the same parameter is reused for the
            // fallback request.
            String param = getParam(filePath, type);

            String ocrResult;
            long start, cost;
            start = System.currentTimeMillis();
            Map<String, String> labels = new HashMap<>(4);
            labels.put("ocrAPI", "multiple");
            labels.put("ocrSystem", "BD");
            labels.put("filePath", filePath);
            ocrResult = HttpUtil.post(ocrDomain + OCR_1, accessToken, param);
            cost = System.currentTimeMillis() - start;
            // Each request reports its duration with labels naming the endpoint kind and the file,
            // so the two stages can be told apart in monitoring.
            ObserveReporter.record("fgptas", "", "fgptas_imageOCR", null, labels, 1L, cost);
            log.info("专用OCR结果：" + ocrResult);
            multipleResult = SerializationUtils.fromJsonString(ocrResult, JSONObject.class);
            // An error reply from the specialised endpoint has no words_result_num, so callOcr2
            // sees 0 and the general endpoint is still tried; the token-error check below then
            // looks at the general reply.
            if (callOcr2(multipleResult)) {
                log.warn("{}的专用识别结果不符合要求，转用通用文字识别", filePath);

                start = System.currentTimeMillis();
                labels.clear();
                labels.put("ocrAPI", "general");
                labels.put("ocrSystem", "BD");
                labels.put("filePath", filePath);
                // detect_direction is only added for the general endpoint.
                ocrResult = HttpUtil.post(ocrDomain + OCR_2, accessToken, param + "&detect_direction=true");
                cost = System.currentTimeMillis() - start;
                ObserveReporter.record("fgptas", "", "fgptas_imageOCR", null, labels, 1L, cost);
                result = SerializationUtils.fromJsonString(ocrResult, JSONObject.class);
                isGeneralResult = true;
                log.info("通用OCR结果：" + result);
            } else {
                result = multipleResult;
            }

            // Only the final reply is checked. On an invalid-token code the cached token is
            // dropped and the whole two-stage recognition runs again with a fresh token; after
            // that one retry the counter is 0 and an error reply is returned as the result.
            if (isError(result) && RETRY_TIMES.get() > 0
                    && CODE_OF_INVALID_TOKEN.contains(NumberUtils.toInt(result.get("error_code") + "", 0))) {
                RETRY_TIMES.set(RETRY_TIMES.get() - 1);
                AppCache.get(APP_KEY).remove(ACCESS_TOKEN_KEY);
                return getOcrResult0(filePath, type, ocrDomain, clientId, clientSecret);
            }
            PictureOcrInfo ocrInfo = new PictureOcrInfo();
            ocrInfo.setIsGeneralResult(isGeneralResult);
            ocrInfo.setOcrDetail(result);
            // The specialised reply is always kept, even when ocrDetail holds the general one;
            // isGeneralResult tells which reply ocrDetail is.
            ocrInfo.setMultipleResult(multipleResult);
            return ocrInfo;
        } catch (Throwable e) {
            // Any failure clears both the retry counter and the shared token, so the next call on
            // any thread requests a new token.
            RETRY_TIMES.remove();
            AppCache.get(APP_KEY).remove(ACCESS_TOKEN_KEY);
            if (e instanceof KDException) {
                throw (KDException) e;
            }
            throw new RuntimeException(e);
        }
    }
    private static String getParam(String filePath, String type) throws Exception {
        log.info("get file by filePath:" + filePath);
        // The whole file is held in memory, and then again as Base64 text, before the parameter is
        // built.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int len;
        InputStream is = null;
        try {
            if (filePath.startsWith("http")) {
                is = HttpUtil.getInputStreamByHttpUrl(filePath);
            } else {
                is = FileServiceFactory.getAttachmentFileService().getInputStream(filePath);
            }
            while ((len = is.read(b)) != -1) {
                bos.write(b, 0, len);
            }
            byte[] imgData = bos.toByteArray();
            log.info("image size:" + imgData.length);
            String imgStr = Base64Util.encode(imgData);
            // URL encoding is needed because Base64 output contains +, / and =, which would be
            // misread in the key=value parameter string.
            String imgParam = URLEncoder.encode(imgStr, "UTF-8");
            String paramKey = "image=";
            // The key tells the service how to treat the bytes: pdf and ofd get their own keys,
            // and any other type, including null, is sent as image.
            if ("pdf".equalsIgnoreCase(type)) {
                paramKey = "pdf_file=";
            } else if ("ofd".equalsIgnoreCase(type)) {
                paramKey = "ofd_file=";
            }
            return paramKey + imgParam;
        } catch (Exception e) {
            // Download and read errors are both reported as FILE_ENCODE_ERROR, with the stack
            // trace text as the message.
            throw new KDException(new ErrorCode(PreProcessError.FILE_ENCODE_ERROR.getErrCode(), Arrays.toString(e.getStackTrace())));
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                    log.error("fail to close input stream:" + e.getMessage(), e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    log.error("fail to close input stream:" + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 判断是否需要调用OCR2
     *
     * @param result OCR1识别结果
     * @return 是否需要调用OCR2
     */
    private static boolean callOcr2(Map<String, Object> result) {
        Object wordsResultNum = result.get("words_result_num");
        // A missing count, as in an error reply, counts as zero and forces the fallback.
        int num = wordsResultNum == null ? 0 : (Integer) wordsResultNum;
        if (num == 0) {
            return true;
        }

        @SuppressWarnings("unchecked") List<Map<String, Object>> wordsResult = (List<Map<String, Object>>) result.get("words_result");

        // 全部type=other，或者at least 1 出租车电子发票
        long hasResultCount = wordsResult.stream().filter(r -> r.containsKey("result")).count();
        // Entries without a result key are ignored here; if none has one, nothing was recognised
        // as a bill.
        if (hasResultCount < 1) {
            return true;
        }

        // These flags scan every non-null entry, including those without a result key.
        boolean allOthersType = true;
        boolean hasTaxiOnlineTicket = false;
        for (Map<String, Object> res : wordsResult) {
            if (res != null) {
                String type = (String) res.get("type");
                if (!BaiDuTemplateType.OTHERS.getNumber().equals(type)) {
                    allOthersType = false;
                }
                if (BaiDuTemplateType.TAXI_ONLINE_TICKET.getNumber().equals(type)) {
                    hasTaxiOnlineTicket = true;
                }
            }
        }

        // Example: two entries both typed as others give allOthersType true and the fallback; one
        // invoice plus one taxi ticket also falls back because of the taxi flag.
        if (allOthersType || hasTaxiOnlineTicket) {
            return true;
        }

        if (hasResultCount == 1) {
            // 有且仅有一张票据，当置信度小于配置的值时，也转成通用OCR结果
            Optional<Map<String, Object>> optional = wordsResult.stream().filter(r -> r.containsKey("result")).findFirst();
            if (optional.isPresent()) {
                Map<String, Object> fiBill = optional.get();
                // Negated because checkBaiduMultipleProbability returns true when confidence is
                // acceptable; with a configured 0.8 and probability 0.75 it returns false, this
                // returns true, and general recognition is used.
                return !checkBaiduMultipleProbability(fiBill);
            }
        }

        // Two or more recognised bills that are not all of the others type keep the specialised
        // result without any confidence check.
        return false;
    }

    /**
     * Returns true when the bill is good enough: no probability, no configured bdocr_probability,
     * an unparseable setting, or a probability at or above the setting. Only a parseable setting
     * strictly greater than the probability returns false.
     */
    public static boolean checkBaiduMultipleProbability(Map<String, Object> multipleResult){
        BigDecimal probability = (BigDecimal) multipleResult.get("probability");
        if (probability == null) {
            return true;
        }
        String bdOcrProbability = ParameterConfig.getParameterValue("bdocr_probability");
        if (StringUtils.isNotEmpty(bdOcrProbability)) {
            try {
                BigDecimal configProbability = new BigDecimal(bdOcrProbability);
                if (configProbability.compareTo(probability) <= 0) {
                    return true;
                } else {
                    return false ;
                }
            } catch (Exception e) {
                log.error("百度OCR置信度参数解析异常:" + bdOcrProbability);
                return true;
            }
        }
        return true;
    }

    /**
     * 是否识别错误
     *
     * @param result
     */
    public static boolean isError(Map<String, Object> result) {
        // Any of the three keys marks a failure whatever its value, and a null reply also counts
        // as an error.
        return result == null || result.containsKey("error_code") || result.containsKey("error") || result.containsKey("error_msg");
    }

    /**
     * 获取ocr平台的BaiDu相关配置
     */
    private static DynamicObject getBDOcrSysConfig() {

        // queryOne returns a single record for number BD; only url, clientid and clientsecret are
        // read by this class.
        DynamicObject ocrSysConfig = QueryServiceHelper.queryOne("fgptas_ocrsys_config", "url,clientid,clientsecret,plugin,number", new QFilter[]{new QFilter("number", "=", "BD")});
        if (ocrSysConfig == null) {
            throw new KDException(new ErrorCode(PreProcessError.NO_OCR_SYSTEM.getErrCode(), PreProcessError.NO_OCR_SYSTEM.getErrMsg()));
        }

        return ocrSysConfig;
    }

    /**
     * orc识别
     *
     * @param ocrDomain    - 百度域名
     * @param clientId     - 百度客户端id
     * @param clientSecret - 百度客户端密码
     */
    private static JSONObject geMultiScanPdfOrcResult(String path, String ocrDomain, String clientId, String clientSecret, int fileNum) {
        JSONObject wrapResult = new JSONObject();
        try {
            JSONObject result = null;

            String accessToken = getToken(clientId, clientSecret, ocrDomain);
            // Only page fileNum is encoded, so each page costs one request; the page number is
            // also added to the metric labels.
            String param = getScanPdfOrcParam(path, fileNum);

            String ocrResult;
            long start, cost;
            start = System.currentTimeMillis();
            Map<String, String> labels = new HashMap<>(4);
            labels.put("ocrAPI", "general");
            labels.put("ocrSystem", "BD");
            labels.put("filePath", path);
            labels.put("pageNo", String.valueOf(fileNum));

            // Scanned pages go straight to the general endpoint; the specialised invoice endpoint
            // is never tried here.
            ocrResult = HttpUtil.post(ocrDomain + OCR_2, accessToken, param);
            cost = System.currentTimeMillis() - start;
            ObserveReporter.record("fgptas", "", "fgptas_imageOCR", null, labels, 1L, cost);
            result = SerializationUtils.fromJsonString(ocrResult, JSONObject.class);
            log.info(path + ": baidu ocr result:" + ocrResult + ",通用OCR结果:" + result);
            // On an invalid-token code the whole page request is repeated once with a fresh token,
            // and the reply inside its return value replaces result.
            if (isError(result) && RETRY_TIMES.get() > 0
                    && CODE_OF_INVALID_TOKEN.contains(NumberUtils.toInt(result.get("error_code") + "", 0))) {
                // 删除access_token缓存，然后重试
                log.info("token is invalid. refresh then retry");
                RETRY_TIMES.set(RETRY_TIMES.get() - 1);
                AppCache.get(APP_KEY).remove(ACCESS_TOKEN_KEY);
                result = geMultiScanPdfOrcResult(path,  ocrDomain, clientId,  clientSecret,  fileNum).getJSONObject("result");
            }
            wrapResult.put("result", result);
            return wrapResult;
        } catch (Exception e) {
            RETRY_TIMES.remove();
            AppCache.get(APP_KEY).remove(ACCESS_TOKEN_KEY);
            log.error("geMultiScanPdfOrcResult:", e);
            if (e instanceof KDException) {
                throw (KDException) e;
            }
            throw new RuntimeException(e);
        }
    }

    private static String getScanPdfOrcParam(String filePath, int fileNum) {
        log.info("get file by filePath:" + filePath);
        InputStream is = null;
        try {
            is = filePath.startsWith("http") ? HttpUtil.getInputStreamByHttpUrl(filePath)
                    : FileServiceFactory.getAttachmentFileService().getInputStream(filePath);
        } catch (Exception e) {
            throw new KDException(new ErrorCode(PreProcessError.FILE_DOWNLOAD_FAILED.getErrCode(), e.getMessage()));
        }

        try {
            // The helper returns the bytes of the single page fileNum; a null is treated as
            // unreadable content.
            byte[] pageBytes = PdfParseHelper.getSinglePageData(is, fileNum);
            if (pageBytes == null) {
                throw new KDBizException(new ErrorCode(PreProcessError.FILE_ENCODE_ERROR.getErrCode(), "PDF page content is null"));
            }
            String imgParam = URLEncoder.encode(Base64Util.encode(pageBytes), "UTF-8");
            log.info("imgParam:" + imgParam);
            // pdf_file_num=1 because the extracted bytes hold only that one page.
            return "pdf_file=" + imgParam + "&pdf_file_num=1&detect_direction=true";
        } catch (KDBizException e) {
            throw e;
        } catch (Throwable e) {
            throw new KDBizException(new ErrorCode(PreProcessError.FILE_ENCODE_ERROR.getErrCode(), Arrays.toString(e.getStackTrace())));
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    log.error("fail to close input stream:" + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Never throws: every outcome, including token and network errors, is returned as a
     * SealOcrResult whose success flag and data carry the outcome.
     */
    private static SealOcrResult getSealOcr(String filePath, int pageNum, String param, String ocrDomain, String clientId, String clientSecret) {
        SealOcrResult sealOcrResult = new SealOcrResult();
        sealOcrResult.setSuccess(true);
        try {
            String accessToken = getToken(clientId, clientSecret, ocrDomain);
            String ocrResult;
            long start, cost;
            start = System.currentTimeMillis();
            Map<String, String> labels = new HashMap<>(4);
            labels.put("ocrAPI", "seal");
            labels.put("ocrSystem", "BD");
            labels.put("filePath", filePath);
            labels.put("pageNo", String.valueOf(pageNum));
            ocrResult = HttpUtil.post(ocrDomain + SEAL_OCR, accessToken, param);
            cost = System.currentTimeMillis() - start;
            ObserveReporter.record("fgptas", "", "fgptas_imageOCR", null, labels, 1L, cost);
            JSONObject result = SerializationUtils.fromJsonString(ocrResult, JSONObject.class);
            log.info("百度印章识别结果:" + ocrResult);
            // The raw reply text is stored before the error check, so a failed result still
            // carries the service's error body.
            sealOcrResult.setData(ocrResult);
            if (isError(result)) {
                sealOcrResult.setSuccess(false);
                if (CODE_OF_INVALID_TOKEN.contains(NumberUtils.toInt(result.get("error_code") + "", 0))
                        && RETRY_TIMES.get() > 0) {
                    // 删除access_token缓存，然后重试
                    log.info("token is invalid. refresh then retry");
                    RETRY_TIMES.set(RETRY_TIMES.get() - 1);
                    AppCache.get(APP_KEY).remove(ACCESS_TOKEN_KEY);
                    // The retried call builds a fresh result that replaces this one, so the data
                    // of the first failure is discarded.
                    sealOcrResult = getSealOcr(filePath, pageNum, param, ocrDomain, clientId, clientSecret);
                }
            }
            return sealOcrResult;
        } catch (Exception e) {
            // Unlike the other workers, a failure here leaves the cached token in place; only the
            // retry counter is cleared.
            RETRY_TIMES.remove();
            sealOcrResult.setSuccess(false);
            if (e instanceof KDException) {
                // For a KDException the data is a JSON-like string with the error code and
                // message; other exceptions store the stack trace text.
                sealOcrResult.setData("{\"errCode\":" + ((KDException) e).getErrorCode().getCode() + ",\"errMsg\":" + e.getMessage() + "}");
            } else {
                sealOcrResult.setData(Arrays.toString(e.getStackTrace()));
            }
            return sealOcrResult;
        }
    }

    /**
     * 旧版OCR识别
     *
     * @param filePath
     * @param type
     */
    @Deprecated
    public static Map<String, Object> getOcr(String filePath, String type) {
        // Same counter handling as getOcrResult, but the raw parsed reply map is returned instead
        // of a PictureOcrInfo.
        RETRY_TIMES.set(1);
        Map<String, Object> ocrResult = getOcr0(filePath, type);

        RETRY_TIMES.remove();
        return ocrResult;
    }


    private static Map<String, Object> getOcr0(String filePath, String type) {
        try {
            // The config is reloaded on every call, including the retry.
            DynamicObject ocrSysConfig = getBDOcrSysConfig();

            String domain = ocrSysConfig.getString("url");
            String clientId = ocrSysConfig.getString("clientid");
            String clientSecret = ocrSysConfig.getString("clientsecret");

            // 专用OCR识别
            String param = getParam(filePath, type);
            // getToken is called for each request; after the first it normally returns the cached
            // token.
            String ocrResult = HttpUtil.post(domain + OCR_1, getToken(clientId, clientSecret, domain), param);
            Map<String, Object> result = SerializationUtils.fromJsonString(ocrResult, LinkedHashMap.class);
            if (callOcr2(result)) {

                // 如果OCR没有检测出结果，调用OCR2
                log.warn(filePath + ": unrecognized bill under multiple_invoice:" + ocrResult + " and start to accurate_basic");
                ocrResult = HttpUtil.post(domain + OCR_2, getToken(clientId, clientSecret, domain), param + "&detect_direction=true");
                // The general reply replaces the specialised one, so the caller cannot tell which
                // endpoint produced the map.
                result = SerializationUtils.fromJsonString(ocrResult, LinkedHashMap.class);
            }

            log.info(filePath + ": baidu ocr result:" + ocrResult);

            // As in getOcrResult0, only the final reply is examined for an invalid-token code.
            if (isError(result) && RETRY_TIMES.get() > 0
                    && CODE_OF_INVALID_TOKEN.contains(NumberUtils.toInt(result.get("error_code") + "", 0))) {
                // 删除access_token缓存，然后重试
                log.info("token is invalid. refresh then retry");
                RETRY_TIMES.set(RETRY_TIMES.get() - 1);
                AppCache.get(APP_KEY).remove(ACCESS_TOKEN_KEY);
                result = getOcr0(filePath, type);
            }

            return result;


        } catch (Exception e) {
            RETRY_TIMES.remove();
            AppCache.get(APP_KEY).remove(ACCESS_TOKEN_KEY);
            if (e instanceof KDException) {
                throw (KDException) e;
            }
            throw new RuntimeException(e);
        }
    }
}

/*
 * Produces the text of an attached PDF for an audit entry as a TextOcrInfo, and reuses stored
 * results when the entry's ocrstatus allows it. getPdfContent gets basic text and a scan verdict
 * from PdfUtil. For scanned files, getScanFileContent keeps one row per page in the result entity
 * and sends only pages not yet successful to doOcr. parseResult then writes each page's outcome
 * back before the page texts are joined. Failed pages are saved with orcstatus false, so a later
 * call runs OCR again on just those pages.
 */
package kd.fi.fgptas.business.audit.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.idi.util.ParameterConfig;
import kd.fi.fgptas.business.audit.pojo.TextOcrInfo;
import kd.fi.fgptas.business.audit.util.PdfUtil;
import kd.sdk.fi.fgptas.extpoint.attachment.IOcr4Picture;
import kd.sdk.fi.fgptas.extpoint.attachment.MultiScanPdfOrcData;
import kd.sdk.fi.fgptas.extpoint.attachment.MultiScanPdfOrcResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.PictureAnalysisStatus;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * pdf解析帮助类
 */
public class PdfParseHelper {

    private static final Log log = LogFactory.getLog(PdfParseHelper.class);

    // 定义限制大小 50MB
    private static final long LIMIT_SIZE = 50 * 1024 * 1024;

    // 前5页
    private static final int PRE_PAGE = 5;

    /**
     * Holds one row per page, keyed by modalpreentryid (the entry's primary key) and pagenum.
     */
    private static final String PDF_SCAN_RESULT_ENTITY = "fgptas_multipdf_orc_res";

    /**
     * 获取文件内容
     *
     * @param entry
     * @return
     */
    public static TextOcrInfo getPdfContent(final DynamicObject entry, final Map<String, Object> attachInfo) {
        String ocrStatus = entry.getString("ocrstatus");
        String ocrInfo = entry.getString("ocrresult_tag");
        // relativeUrl is preferred; url is used only when relativeUrl is empty.
        String fileUrl = (String) attachInfo.get("relativeUrl");
        String fileName = (String) attachInfo.get("name");
        if (StringUtils.isEmpty(fileUrl)) {
            fileUrl = (String) attachInfo.get("url");
        }
        //如果已经提取完成则直接返回
        if (PictureAnalysisStatus.SUCCESS.getValue().equals(ocrStatus)) {
            // A finished entry is answered from the serialized TextOcrInfo in ocrresult_tag
            // without reading the file again.
            return SerializationUtils.fromJsonString(ocrInfo, TextOcrInfo.class);
        } else if (PictureAnalysisStatus.NEW.getValue().equals(ocrStatus) && StringUtils.isNotEmpty(ocrInfo)) {
            // A NEW status with stored JSON means base info was saved earlier; only a scanned
            // result continues here, reusing its pageCount. Every other state falls through to a
            // fresh extraction below.
            JSONObject pdfContentJson = JSONObject.parseObject(ocrInfo);
            boolean isScanFile = pdfContentJson.getBoolean("isLikelyScanned");
            if (isScanFile) {
                //处理扫描ocr
                int pageCount = pdfContentJson.getIntValue("pageCount");
                pdfContentJson.putAll(getScanFileContent(entry, fileUrl, pageCount));
                return parse2Pojo(pdfContentJson);
            }
        }

        //初始提取,判断是否为扫描文件
        JSONObject pdfBaseInfo = PdfUtil.getPdfBaseInfo(fileUrl, PRE_PAGE);
        boolean isScanFile = pdfBaseInfo.getBoolean("isLikelyScanned");
        log.info("文件{}的判定结果是否为扫描件{}", fileName, isScanFile);
        if (isScanFile) {
            // A missing or zero size is looked up from the file itself before the limit check.
            long fileSize = (Long) attachInfo.getOrDefault("size", 0L);
            if (fileSize == 0L) {
                fileSize = PdfUtil.getFileSize(fileUrl);
            }
            //文件大小大于50M不进行ocr提取
            if (fileSize > LIMIT_SIZE) {
                // On this path the exception comes before any page row is created, so an oversized
                // scan leaves no page records behind.
                throw new KDBizException(new ErrorCode(PreProcessError.FILE_LARGE_THEN_50M.getErrCode(),
                        PreProcessError.FILE_LARGE_THEN_50M.getErrMsg()));
            }
            //处理扫描ocr
            pdfBaseInfo.putAll(getScanFileContent(entry, fileUrl, (Integer) pdfBaseInfo.get("pageCount")));
        }
        //处理返回值
        return parse2Pojo(pdfBaseInfo);
    }

    /**
     * 处理多页扫描的pdf文件
     *
     * @param entry
     * @param totalPage
     * @return
     */
    private static JSONObject getScanFileContent(final DynamicObject entry, String fileUrl, int totalPage) throws KDBizException {
        log.info("获取多页扫描PDF的信息，fileUrl={}，totalPage={}", fileUrl, totalPage);
        // Page rows are created only on the first scan of this entry; later calls reuse them, so
        // totalPage matters only that first time.
        boolean hasResult = QueryServiceHelper.exists(PDF_SCAN_RESULT_ENTITY,
                new QFilter[]{new QFilter("modalpreentryid", "=", entry.getPkValue())});
        //没有初始化，新建数据
        if (!hasResult) {
            initSaveOcrRes(totalPage, entry.getPkValue());
        }
        //待OCR的页码列表
        List<Integer> needOcrPageList = new ArrayList<>();
        //每页的返回值
        Map<Integer, String> perPageResult = new TreeMap<>();
        //查询已有数据
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.fgptas.business.audit.strategy.KmBillAudit.doMultiPdfScan.queryOcrRes", PDF_SCAN_RESULT_ENTITY,
                "pagenum,orcstatus,ocrresult_tag",
                new QFilter[]{new QFilter("modalpreentryid", "=", entry.getPkValue())}, "pagenum");) {
            // Rows arrive ordered by pagenum. Each page goes either to the OCR to-do list or, when
            // already successful, into the result map with its stored text.
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                int pageNum = row.getInteger("pagenum");
                boolean ocrSuccess = row.getBoolean("orcstatus");
                if (!ocrSuccess) {
                    needOcrPageList.add(pageNum);
                } else {
                    perPageResult.put(pageNum, row.getString("ocrresult_tag"));
                }
            }
        }
        //需要进行ocr的获取ocr内容
        if (!needOcrPageList.isEmpty()) {
            //获取ocr解析结果，存入ocr返回结果集合中
            List<MultiScanPdfOrcResponse> pdfScanOcrResponseList = doOcr(fileUrl, needOcrPageList);
            //需要更新到数据库中的数据,处理ocr的返回结果，ocr解析失败或成功均需要处理
            parseResult(pdfScanOcrResponseList, perPageResult, needOcrPageList, entry.getPkValue());
        }
        // perPageResult is a TreeMap, so pages are appended in ascending order whatever order OCR
        // finished in; failed pages have no entry and add nothing.
        StringBuilder sb = new StringBuilder();
        String prePageContent = "";
        //拼接所有的文本内容
        for (Map.Entry<Integer, String> pageEntry : perPageResult.entrySet()) {
            int page = pageEntry.getKey();
            sb.append(pageEntry.getValue());
            // The text gathered up to page 5 is kept as the lead part; with 8 successful pages,
            // prePageContent holds pages 1-5 and allText holds pages 1-8.
            if (page == PRE_PAGE) {
                prePageContent = sb.toString();
            }
        }
        JSONObject result = new JSONObject();
        // With no page-5 entry (a 3-page scan, say) or empty text so far, all text goes into
        // prePageContent and allText stays unset.
        if (StringUtils.isEmpty(prePageContent)) {
            result.put("prePageContent", sb.toString());
        } else {
            result.put("prePageContent", prePageContent);
            result.put("allText", sb.toString());
        }
        return result;
    }

    /**
     * 解析ocr返回结果，保存到每一页的内容中
     *
     * @param pdfScanOcrResponseList
     * @param perPageResult
     * @param needOcrPageList
     * @param entryPkValue
     */
    private static void parseResult(List<MultiScanPdfOrcResponse> pdfScanOcrResponseList,
                                    Map<Integer, String> perPageResult,
                                    List<Integer> needOcrPageList, Object entryPkValue) {
        // Keys the responses by page; Collectors.toMap throws IllegalStateException if two
        // responses share a page number.
        Map<Integer, MultiScanPdfOrcResponse> pageResponseMap = pdfScanOcrResponseList.stream().collect(
                Collectors.toMap(MultiScanPdfOrcResponse::getPageNum, response -> response));
        // Loads only the rows of pages sent to OCR; doOcr gives a response for each of them.
        DynamicObject[] pageResults = BusinessDataServiceHelper.load(PDF_SCAN_RESULT_ENTITY,
                "pagenum,orcstatus,ocrresult_tag,ocrsysno",
                new QFilter[]{new QFilter("modalpreentryid", "=", entryPkValue),
                        new QFilter("pagenum", "in", needOcrPageList)});
        Map<Integer, DynamicObject> dynMap = Arrays.stream(pageResults).collect(
                Collectors.toMap(dyn -> dyn.getInt("pagenum"), dyn -> dyn));

        ErrorCode errorCode = null;
        for (Map.Entry<Integer, MultiScanPdfOrcResponse> ocrEntry : pageResponseMap.entrySet()) {
            MultiScanPdfOrcResponse scanResponse = ocrEntry.getValue();
            Integer page = ocrEntry.getKey();
            boolean success = scanResponse.isSuccess();
            String parseText = "";
            // A failed page stores its error code as JSON in ocrresult_tag and stays out of
            // perPageResult; only the last failure met is kept for the exception below.
            if (!success) {
                errorCode = new ErrorCode(scanResponse.getErrCode(), scanResponse.getErrMsg());
                parseText = JSONObject.toJSONString(errorCode);
            } else {
                //解析结果
                parseText = parseText(scanResponse.getData());
                perPageResult.put(page, parseText);
            }
            DynamicObject dynamicObject = dynMap.get(page);
            dynamicObject.set("orcstatus", success);
            // ocrsysno is empty when the response has no data, as with the failure responses from
            // batchSetOcrFailed.
            dynamicObject.set("ocrsysno", scanResponse.getData() == null ? "" : scanResponse.getData().getOcrSysNo());
            dynamicObject.set("ocrresult_tag", parseText);
        }
        //批量保存数据
        SaveServiceHelper.update(new ArrayList<>(dynMap.values()).toArray(new DynamicObject[0]));
        // Throwing after the save fails the whole document, while the saved states mean the next
        // call retries only the failed pages.
        if (errorCode != null) {
            //存在ocr解析失败的页，抛出异常
            throw new KDBizException(errorCode);
        }
    }

    /**
     * 初始化保存每一页OCR结果信息
     *
     * @param totalPage
     * @param id
     */
    private static void initSaveOcrRes(int totalPage, Object id) {
        List<DynamicObject> detailList = new ArrayList<>(16);
        Date date = new Date();
        // Page numbers are 1-based, matching doOcr and getSinglePageData. All rows share one
        // createtime, and a totalPage of 0 saves no rows.
        for (int i = 1; i <= totalPage; i++) {
            DynamicObject orcRes = BusinessDataServiceHelper.newDynamicObject(PDF_SCAN_RESULT_ENTITY);
            orcRes.set("modalpreentryid", id);
            orcRes.set("pagenum", i);
            orcRes.set("createtime", date);
            detailList.add(orcRes);
        }
        SaveServiceHelper.save(detailList.toArray(new DynamicObject[0]));
    }

    private static List<MultiScanPdfOrcResponse> doOcr(String fileUrl, List<Integer> needOcrPageList) {
        List<MultiScanPdfOrcResponse> finalResult = Collections.synchronizedList(new ArrayList<>());
        //通用系统编码
        String ocrSysNo = ParameterConfig.getParameterValue("ocr_system");
        //通用系统不存在，不需要进行ocr识别，解析结果设置为都失败
        if (StringUtils.isEmpty(ocrSysNo)) {
            // With no ocr_system configured, every requested page gets a failure response, so
            // parseResult stores the error and throws.
            batchSetOcrFailed(finalResult, needOcrPageList);
            return finalResult;
        }
        //获取ocr插件信息
        DynamicObject ocrSysInfo = QueryServiceHelper.queryOne("fgptas_ocrsys_config",
                "id,clientid,clientsecret,plugin,number", new QFilter[]{new QFilter("number", "=", ocrSysNo)});
        // ocr_system names an fgptas_ocrsys_config record by number; its plugin field picks the
        // implementation built by OcrInstanceFactory.
        String plugin = ocrSysInfo.getString("plugin");
        log.info(String.format("获取到通用OCR系统编码%s，处理插件：%s", ocrSysInfo.getString("number"), plugin));
        //获取ocr实例
        IOcr4Picture ocrInstance = OcrInstanceFactory.createOcrInstance(plugin);
        if (ocrInstance == null) {
            batchSetOcrFailed(finalResult, needOcrPageList);
            return finalResult;
        }
        //使用异步线程进行OCR解析
        List<Future<MultiScanPdfOrcResponse>> futures = new ArrayList<>(10);
        for (int i = 0; i < needOcrPageList.size(); i++) {
            int page = needOcrPageList.get(i);
            // One task per page is submitted under FGPTAS_PAGE_OCR; page is a fresh local each
            // pass, so each lambda captures its own page number.
            Future<MultiScanPdfOrcResponse> future = ThreadService.submit(() -> ocrInstance.geMultiScanPdfOrcResult(fileUrl, page),
                    TaskType.FGPTAS_PAGE_OCR);
            futures.add(future);
        }
        //处理ocr结果
        for (int i = 0; i < futures.size(); i++) {
            try {
                finalResult.add(futures.get(i).get());
            } catch (Exception e) {
               log.error("获取OCR识别结果失败",e);
               // A page whose task threw counts as failed, so the document fails and the page is
               // read again on the next run.
               MultiScanPdfOrcResponse response = new MultiScanPdfOrcResponse();
               response.setPageNum(needOcrPageList.get(i));
               response.setErrCode(PreProcessError.GET_OCR_RESULT_EXCEPTION.getErrCode());
               response.setErrMsg(e.toString());
               finalResult.add(response);
            }
        }
        return finalResult;
    }

    private static void batchSetOcrFailed(List<MultiScanPdfOrcResponse> finalResult, List<Integer> pageNumList) {
        for (int i = 0; i < pageNumList.size(); i++) {
            int page = pageNumList.get(i);
            // Each generated failure carries OCR_INSTANCE_FAILED, so both the stored error and the
            // exception from parseResult report that no OCR ran.
            MultiScanPdfOrcResponse response = new MultiScanPdfOrcResponse();
            response.setSuccess(false);
            response.setPageNum(page);
            response.setErrMsg(PreProcessError.OCR_INSTANCE_FAILED.getErrMsg());
            response.setErrCode(PreProcessError.OCR_INSTANCE_FAILED.getErrCode());
            finalResult.add(response);
        }
    }

    private static String parseText(MultiScanPdfOrcData data) {
        StringBuilder sb = new StringBuilder();
        String ocrSysNo = data.getOcrSysNo();
        JSONObject result = data.getResult();
        // The result layout depends on ocrSysNo. BD joins every words_result entry with a trailing
        // newline (entries A and B give "A\nB\n"), AL takes result.Data.Content with a trailing
        // newline, so pages joined later do not run together, and any other system reads the
        // top-level result string.
        if ("BD".equals(ocrSysNo)) {
            JSONArray wordsResult = result.getJSONObject("result").getJSONArray("words_result");
            for (int i = 0; i < wordsResult.size(); i++) {
                sb.append(wordsResult.getJSONObject(i).getString("words")).append("\n");
            }
        } else if ("AL".equals(ocrSysNo)) {
            String content = result.getJSONObject("result").getJSONObject("Data").getString("Content");
            sb.append(content).append("\n");
        } else {
            //如果有其他系统，这里处理
            sb.append(result.getString("result"));
        }
        return sb.toString();
    }

    /**
     * pdf文件基本信息转为pojo对象
     *
     * @param pdfBaseInfo
     * @return
     */
    private static TextOcrInfo parse2Pojo(JSONObject pdfBaseInfo) {
        TextOcrInfo textOcrInfo = new TextOcrInfo();
        // Missing keys become false, 0 or null. isAllContent comes only from the base info, since
        // the scan path never sets it, and extResult is always false.
        textOcrInfo.setScanFile(pdfBaseInfo.getBooleanValue("isLikelyScanned"));
        textOcrInfo.setPageCount(pdfBaseInfo.getIntValue("pageCount"));
        textOcrInfo.setPrePageContent(pdfBaseInfo.getString("prePageContent"));
        textOcrInfo.setPrePageIsAll(pdfBaseInfo.getBooleanValue("isAllContent"));
        textOcrInfo.setAllContent(pdfBaseInfo.getString("allText"));
        textOcrInfo.setExtResult(false);
        return textOcrInfo;
    }

    /**
     * targetPage is 1-based. A null stream or a page past the end returns null; otherwise the page
     * is placed in a new one-page document whose saved bytes are returned, and both documents are
     * closed by try-with-resources.
     */
    public static byte[] getSinglePageData(InputStream inputStream, int targetPage) throws Throwable {
        //校验入参是否合法
        if (inputStream == null) {
            return null;
        }
        //读取pdf文档
        try (PDDocument pdDocument = PDDocument.load(inputStream);) {
            try (PDDocument newDoc = new PDDocument()) {
                int totalPage = pdDocument.getNumberOfPages();
                // 如果目标页码大于总页面数，则返回空
                if (targetPage > totalPage) {
                    return null;
                }
                PDPage pdPage = pdDocument.getPage(targetPage - 1);
                newDoc.addPage(pdPage);
                try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                    newDoc.save(bos);
                    return bos.toByteArray();
                }
            }
        }
    }
}

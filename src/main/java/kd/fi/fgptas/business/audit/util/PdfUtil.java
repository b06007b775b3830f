/*
 * Inspects a PDF, fetched either over HTTP or from the attachment file service, and reports text,
 * image and page statistics as a JSON object, plus a heuristic flag for whether it is likely a
 * scanned document. getPdfBaseInfo opens the stream through getInputStream, loads it with PDFBox,
 * extracts text through extractTextByPageRange and closes both document and stream in its finally
 * block. getFileSize opens its own stream and reads it to the end only to count bytes.
 */
package kd.fi.fgptas.business.audit.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;

public class PdfUtil {
    private static final Log log = LogFactory.getLog(PdfUtil.class);

    // 获取PDF文本、图片数量等基本信息
    public static JSONObject getPdfBaseInfo(String fileUrl, int prePage) {
        JSONObject result = new JSONObject();
        InputStream is = null;
        PDDocument document = null;
        try {
            is = getInputStream(fileUrl);
            // The whole stream is loaded into a PDDocument; a load or read failure goes to the
            // catch, which still returns whatever was already put in the result, with
            // isLikelyScanned set to true.
            document = PDDocument.load(is);
            int totalPages = document.getNumberOfPages();

            // 1. 取前 prePage 页内容作为默认内容（总页数≤prePage 时取全部）
            String extractContent = extractTextByPageRange(document, 1, Math.min(prePage, totalPages));
            // allText starts as the preview text and is re-extracted over all pages only when the
            // document is longer than prePage. E.g. prePage 3 and 10 pages gives prePageContent
            // from pages 1 to 3 and allText from pages 1 to 10, while a 2-page file is read only
            // once.
            String allText = extractContent; // allText = 前 prePage 页/全部页数内容
            result.put("prePageContent", extractContent);
            result.put("isAllContent", totalPages <= prePage);
            // 1. 提取文本内容统计
            // 仅当总页数 > prePage 时，执行提取全部内容的操作
            if (totalPages > prePage) {
                allText = extractTextByPageRange(document, 1, totalPages); // 第一页到最后一页
            }
            result.put("allContextLength", allText.length());


            // 2. 提取图片数量统计
            int totalImages = 0;
            // Counts image XObjects listed directly in each page's resources, once per name per
            // page.
            for (int i = 0; i < totalPages; i++) {
                PDPage page = document.getPage(i);
                Iterable<COSName> xObjectNames = page.getResources().getXObjectNames();
                for (COSName cosName : xObjectNames) {
                    if (page.getResources().isImageXObject(cosName)) {
                        totalImages++;
                    }
                }
            }
            result.put("imageCount", totalImages);

            // 基础信息
            result.put("pageCount", totalPages);

            // 3. 判断是否为扫描PDF的启发式规则
            final double avgTextPerPage = (double)allText.length() / totalPages;
            final double avgImagePerPage = (double)totalImages / totalPages;

            // Any one rule marks the file as scanned. E.g. 4 pages with 40 characters and 6 images
            // give 10 characters and 1.5 images per page, which matches the first rule.
            boolean isLikelyScanned = false;

            // 规则判断逻辑
            if (avgTextPerPage < 20 && avgImagePerPage > 1) {
                // 每页少于20个字符且每页平均1张以上图片，很可能是扫描件
                isLikelyScanned = true;
            } else if (allText.isEmpty() && totalPages > 0) {
                // 完全提取不到文本但有页面，可能是扫描件或加密PDF
                isLikelyScanned = true;
            } else if (avgTextPerPage < 100 && avgImagePerPage > 0.8) {
                // 文本极少且大多数页面有图片
                isLikelyScanned = true;
            }

            result.put("isLikelyScanned", isLikelyScanned);
            result.put("avgTextPerPage", avgTextPerPage);
            result.put("avgImagePerPage", avgImagePerPage);

            log.info(fileUrl + "的基本信息" + result);

            // 仅当总页数>prePage时，输出全量内容
            if (totalPages > prePage) {
                // allText is added only when it differs from prePageContent, so callers read
                // prePageContent when isAllContent is true and allText otherwise.
                result.put("allText", allText); // 全量内容
            }
        } catch (IOException e) {
            log.error("fail to read pdf:[" + fileUrl + "]" + e);
            result.put("isLikelyScanned", true);
        } finally {
            try {
                // The document is closed before the stream it was loaded from; either may be null
                // if opening failed.
                if (document != null) {
                    document.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                log.error("close stream failed");
            }
        }
        return result;
    }

    /**
     * 按页码范围提取PDF文本
     * @param document PDF文档对象
     * @param startPage 起始页码（从1开始）
     * @param endPage 结束页码
     * @return 指定范围内的文本内容
     * @throws IOException 提取异常
     */
    private static String extractTextByPageRange(PDDocument document, int startPage, int endPage) throws IOException {
        // 创建文本提取器
        PDFTextStripper textStripper = new PDFTextStripper();
        // 设置提取的页码范围
        textStripper.setStartPage(startPage);
        // 确保结束页不超过总页数
        textStripper.setEndPage(Math.min(endPage, document.getNumberOfPages()));
        // 执行提取
        return textStripper.getText(document).trim();
    }

    // 获取输入流（兼容URL/文件服务路径）
    private static InputStream getInputStream(String fileUrl) {
        InputStream is = null;
        // Any path starting with "http", including https, is fetched through HttpUtil; everything
        // else is treated as a file service path.
        if (fileUrl.startsWith("http")) {
            is = HttpUtil.getInputStreamByHttpUrl(fileUrl);
        } else {
            is = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl);
        }
        return is;
    }

    // 通过流读取文件，统计字节数
    public static long getFileSize(String fileUrl) {
        // try-with-resources closes the stream. Any failure, including failure to open it, is
        // logged and returned as 0, so a result of 0 does not tell an empty file from an error.
        try (InputStream is = getInputStream(fileUrl)) {
            // 累计读取的字节数
            long totalSize = 0;

            // 创建缓冲数组（4KB）
            byte[] buffer = new byte[4096];
            int bytesRead;

            // 循环读取流，直到读完（read返回-1表示无更多数据）
            while ((bytesRead = is.read(buffer)) != -1) {
                // Only the bytes actually read are added, because the last read usually fills only
                // part of the buffer; e.g. a 10000-byte file reads 4096, 4096 and 1808.
                totalSize += bytesRead;
            }
            return totalSize;
        } catch (Exception e) {
            log.error("获取文件size异常", e);
            return 0;
        }
    }
}

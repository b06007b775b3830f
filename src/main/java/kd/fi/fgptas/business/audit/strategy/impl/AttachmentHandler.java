/*
 * Sorts an attachment into PICTURE or TEXT by its extension. For PDFs it decides by page count
 * instead, reading the file either over HTTP or from the attachment file service. Types it does
 * not recognise yield null.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.util.HttpUtil;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentType;
import kd.sdk.fi.fgptas.extpoint.attachment.IAttachmentHandler;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

public class AttachmentHandler implements IAttachmentHandler {
    private static final Log log = LogFactory.getLog(AttachmentHandler.class);

    @Override
    public AttachmentType clarifyAttachmentType(Map<String, Object> attachInfo) {
        // The sets are rebuilt on every call. "ofd" is grouped with the images, and "pdf" is in
        // neither set, so a PDF is classified only through the page count.
        Set<String> textTypes = new HashSet<>(Arrays.asList("doc", "docx", "xls", "xlsx", "java", "ts", "txt"));
        Set<String> imageTypes = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp","ofd"));
        String name = (String) attachInfo.get("name");
        String fileExt = (String) attachInfo.get("type");
        // The relative path is preferred as the source to read; the full "url" entry is used only
        // when the relative path is empty.
        String downloadUrl = (String) attachInfo.get("relativeUrl");
        if (StringUtils.isEmpty(downloadUrl)) {
            downloadUrl = (String) attachInfo.get("url");
        }

        boolean isImagePdf = false;
        boolean isTextPdf = false;

        if ("pdf".equalsIgnoreCase(fileExt)) {
            InputStream is = null;
            try {
                // A null download URL throws here. Like any read failure, it is caught below and
                // leaves both flags false, so the PDF is classified as null.
                if (downloadUrl.startsWith("http")) {
                    is = HttpUtil.getInputStreamByHttpUrl(downloadUrl);
                } else {
                    is = FileServiceFactory.getAttachmentFileService().getInputStream(downloadUrl);
                }
                try (PDDocument pdDocument = PDDocument.load(is)) {
                    int pageCount = pdDocument.getNumberOfPages();
                    // A one-page PDF is treated as a picture and a multi-page PDF as text; a
                    // zero-page document sets neither flag.
                    isImagePdf = pageCount == 1;
                    isTextPdf = pageCount > 1;
                }
            } catch (Exception e) {
                log.error("fail to read pdf:[" + name + "]" + e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        log.error("fail to close input stream:[" + name + "]" + e);
                    }
                }
            }
        }

        // The "type" entry must be present, because toLowerCase on a null extension throws outside
        // any try block.
        fileExt = fileExt.toLowerCase();
        if (imageTypes.contains(fileExt) || isImagePdf) {
            log.info(String.format("附件或影像名称[%s]，文件后缀[%s]，判断为图片类",name,fileExt));
            return AttachmentType.PICTURE;
        } else if (textTypes.contains(fileExt) || isTextPdf) {
            log.info(String.format("附件或影像名称[%s]，文件后缀[%s]，判断为文本类",name,fileExt));
            return AttachmentType.TEXT;
        } else {
            // Any other extension, such as "zip", or an unreadable PDF gives null.
            return null;
        }
    }
}

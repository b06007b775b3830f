/*
 * Collects the attachments of one bill into a list of plain maps for auditing, from up to three
 * sources chosen by the preprocess_attach_scope parameter. Attachment entries come from the
 * attachment info service through a plugin proxy. Image files come from the bill image detail.
 * When the scope is all and the request carries an isomerism bill id, the bill's attachmententry
 * rows are also read directly. Each source appends to the same list in that order. Every image or
 * external entry gets a name, a type, size 0, attPkId, a url or relativeUrl, and a source tag.
 */
package kd.fi.fgptas.business.audit.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.image.pojo.BillImageDetail;
import kd.bos.image.pojo.ImageDetail;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceNewHelper;
import kd.fi.fgptas.business.audit.idi.util.ParameterConfig;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.fi.fgptas.business.audit.strategy.impl.AttachmentInfoServiceImpl;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentSource;
import kd.sdk.fi.fgptas.extpoint.attachment.IAttachmentInfoService;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件获取工具类
 * <p>
 * 从BOS系统中获取单据附件分录、附件和图片附件信息，
 * 并根据配置控制获取范围（全部/仅附件分录/仅图片附件）。
 * </p>
 *
 */
public class AttachmentFetchHelper {

    private static final Log log = LogFactory.getLog(AttachmentFetchHelper.class);

    /**
     * 获取范围：仅附件分录
     */
    public static final String SCOPE_AT = "at";

    /**
     * 获取范围：仅图片附件
     */
    public static final String SCOPE_IMG = "img";

    /**
     * 获取范围：全部（附件分录 + 图片附件 + 异构分录）
     */
    public static final String SCOPE_ALL = "all";

    /**
     * 获取范围：不获取任何附件
     */
    public static final String SCOPE_NONE = "none";

    private AttachmentFetchHelper() {
    }

    /**
     * 获取附件列表
     * <p>
     * 根据配置的获取范围策略获取附件：
     * <ul>
     *   <li>at：仅从AttachmentInfoServiceImpl获取附件分录</li>
     *   <li>img：仅从ImageServiceNewHelper获取图片附件</li>
     *   <li>all（默认）：同时获取附件分录、图片附件和异构系统附件</li>
     *   <li>none：不获取任何附件</li>
     * </ul>
     * </p>
     *
     * @param param 附件审核启动参数，包含 entityId 和 entityNumber
     * @return 附件信息列表，每个附件包含 name、type、size、attPkId、url 等字段
     */
    public static List<Map<String, Object>> fetchAttachments(BillAuditHelperParam param) {
        Object billPK = param.getEntityId();
        String entityNumber = param.getEntityNumber();

        // A blank or unrecognised value falls back to all, and the check is case-sensitive. For
        // example, "IMG" is not valid, so all three sources are read.
        String scope = ParameterConfig.getParameterValue("preprocess_attach_scope");
        if (StringUtils.isBlank(scope) || !isValidScope(scope)) {
            scope = SCOPE_ALL;
        }

        if (SCOPE_NONE.equals(scope)) {
            return Collections.emptyList();
        }

        List<Map<String, Object>> attachInfoList = new ArrayList<>();

        if (SCOPE_AT.equals(scope) || SCOPE_ALL.equals(scope)) {
            //获取附件分录
            PluginProxy<IAttachmentInfoService> pluginProxy = PluginProxy.create(new AttachmentInfoServiceImpl(), IAttachmentInfoService.class, "kd.sdk.fi.fgptas.extpoint.attachment.IAttachmentInfoService");
            List<Object> attachResultList = pluginProxy.callReplaceIfPresent(plugin -> plugin.getAttachments(entityNumber, billPK));
            if (attachResultList != null && !attachResultList.isEmpty()) {
                attachInfoList.addAll((List<Map<String, Object>>) attachResultList.get(0));
            }
        }

        if (SCOPE_IMG.equals(scope) || SCOPE_ALL.equals(scope)) {
            // 获取影像附件信息
            Map<String, Object> billImageDetail = ImageServiceNewHelper.getBillImageDetail((Long) billPK);
            log.info("获取单据影像详情：" + billImageDetail);
            // The success flag is unboxed directly. The image list is read only when it is true;
            // otherwise no image entries are added.
            boolean getImageSuccess = (boolean) billImageDetail.get("success");
            if (getImageSuccess) {
                BillImageDetail billImage = (BillImageDetail) billImageDetail.get("billImageDetail");
                List<ImageDetail> imageDetailList = billImage.getImageDetailList();
                for (ImageDetail imageDetail : imageDetailList) {
                    Map<String, Object> image = new HashMap<>(2);
                    image.put("size", 0L);
                    String fileName = imageDetail.getFileName();
                    String fileUrl = imageDetail.getDownloadUrl();
                    // If the image's own name lacks a usable suffix, the last segment of its
                    // download URL becomes the name.
                    fileName = getValidFileName(fileName, fileUrl);
                    // The type is the text after the last dot. With no dot, lastIndexOf gives -1,
                    // so the whole name becomes the type, e.g. "scan" gives type "scan".
                    image.put("type", fileName.substring(fileName.lastIndexOf(".") + 1));
                    image.put("name", fileName);
                    String downloadUrl = imageDetail.getDownloadUrl();
                    image.put("sourceImageSys", imageDetail.getSource());
                    // 非 http 开头的地址视为相对地址，来源记为 IMC
                    if (downloadUrl.startsWith("http")){
                        image.put("url", downloadUrl);
                    }else {
                        image.put("relativeUrl", downloadUrl);
                        image.put("sourceImageSys", "IMC");
                    }
                    image.put("attPkId", imageDetail.getFileId());// 外部附件id（影像附件）
                    image.put("source", AttachmentSource.IMAGE_SYSTEM.getSource());// 影像附件
                    attachInfoList.add(image);
                }
            }
        }

        String isomerismBillId = param.getIsomerismBillId();
        // External entries are read only for the all scope. With at or img, the isomerism bill id
        // is ignored.
        if (SCOPE_ALL.equals(scope) && StringUtils.isNotEmpty(isomerismBillId)) {
            try {
                // Selecting entry fields filtered by the bill id gives one row per attachment
                // entry row. Each row is then handled as a separate attachment.
                DynamicObjectCollection isomerismBills = QueryServiceHelper.query(entityNumber, "attachmententry.attachname, attachmententry.attachmentuid, attachmententry.downloadurl, attachmententry.previewurl", new QFilter[]{new QFilter("id", "=", billPK)});
                if (isomerismBills == null || isomerismBills.isEmpty()) {
                    // Returning here keeps whatever the attachment and image sources already
                    // added.
                    return attachInfoList;
                }
                for (DynamicObject attachEntry : isomerismBills) {
                    // 跳过没有外部附件id的分录行
                    String fileId = attachEntry.getString("attachmententry.attachmentuid");
                    if (StringUtils.isEmpty(fileId)) {
                        continue;
                    }
                    // Each row has its own try, so one bad row is logged and skipped without
                    // losing the others. The outer catch likewise keeps everything gathered before
                    // a failed query.
                    try {
                        Map<String, Object> entry = new HashMap<>(4);
                        String attachName = attachEntry.getString("attachmententry.attachname");
                        String attachUrl = attachEntry.getString("attachmententry.downloadurl");
                        attachName = getValidFileName(attachName, attachUrl);
                        entry.put("name", attachName);
                        entry.put("type", attachName.substring(attachName.lastIndexOf(".") + 1));
                        entry.put("size", 0L);
                        entry.put("attPkId", fileId);// 外部附件id
                        entry.put("url", attachUrl);
                        entry.put("previewurl", attachEntry.getString("attachmententry.previewurl"));
                        entry.put("source", AttachmentSource.EXTERNAL_SYSTEM.getSource());// 异构系统附件
                        attachInfoList.add(entry);
                    } catch (Exception e) {
                        log.info("获取异构单据附件分录信息异常" + e.getMessage(), e);
                    }
                }
            } catch (Exception e) {
                log.info("查询异构单据附件分录信息异常" + e.getMessage(), e);
            }
        }
        return attachInfoList;
    }

    /**
     * 校验获取范围配置值是否合法
     *
     * @param scope 获取范围配置值
     * @return true: 合法, false: 不合法
     */
    private static boolean isValidScope(String scope) {
        // The comparison is exact and case-sensitive. Only these four lowercase values are
        // accepted, and anything else makes the caller fall back to all.
        return SCOPE_AT.equals(scope) || SCOPE_IMG.equals(scope)
                || SCOPE_ALL.equals(scope) || SCOPE_NONE.equals(scope);
    }

    /**
     * 文件名带有合法后缀时直接返回，否则尝试取 URL 最后一段作为文件名
     */
    private static String getValidFileName(String fileName, String fileUrl) {
        // Keeps the name when it has a dot that is neither first nor last and a purely
        // alphanumeric suffix, e.g. report.pdf; ".pdf" or "a.b c" fail this test. Otherwise it
        // returns the text after the URL's last slash: name scan with URL /files/scan_01.jpg gives
        // scan_01.jpg. An empty URL, no slash, or a trailing slash returns the original name
        // unchanged, which may itself be empty or null.
        try {
            if (StringUtils.isNotEmpty(fileName)) {
                int dotIndex = fileName.lastIndexOf('.');
                if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
                    String suffix = fileName.substring(dotIndex + 1);
                    if (suffix.matches("[a-zA-Z0-9]+")) {
                        return fileName;
                    }
                }
            }
            if (!StringUtils.isNotEmpty(fileUrl)) {
                return fileName;
            }
            int lastSlash = fileUrl.lastIndexOf('/');
            if (lastSlash < 0 || lastSlash >= fileUrl.length() - 1) {
                return fileName;
            }
            return fileUrl.substring(lastSlash + 1);
        } catch (Exception e) {
            // Any unexpected failure also returns the original name, so callers always receive the
            // input name or a URL segment.
            log.info("getValidFileName异常，fileName=" + fileName + "，fileUrl=" + fileUrl, e);
            return fileName;
        }
    }
}

/*
 * Creates or reuses a record in the fgptas_km_audit_gp entity for one attachment check, then
 * pushes it through the submit and audit operations. buildKm looks the record up by check number,
 * falling back to the kmid already held on the entry row. When no record exists, newKm builds one
 * from the given OCR text or from the parsed attachment file, then saves, submits and audits it.
 * Existing records are moved on according to their status and upload status codes. Every audit
 * also calls the ai service's createSource with the record id. The entry row receives kmid, km_key
 * and runtimestatus as the shared result.
 */
package kd.fi.fgptas.business.audit.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.business.audit.util.CQAttachmentHelper;
import kd.fi.fgptas.business.audit.util.HttpUtil;

import org.apache.commons.lang3.StringUtils;

public class KmHelper {
    private static final Log log = LogFactory.getLog(KmHelper.class);
    private static final String KM_ENTITY = "fgptas_km_audit_gp";
    private static final String KM_GROUP = "fgptas_km_tree";
    /**
     * Group record loaded from KM_GROUP and set on every newly created record.
     */
    private static final Long DEFAULT_GROUP = 2178281266900643840L;

    /**
     * 创建多模态知识
     */
    public static boolean buildKm(String checkNumber, Map<String, Object> attachInfo, DynamicObject entry, String textOcrInfo){
        // True only when an existing record was sent to audit here; a new record, or one whose
        // upload status is "S", gives false.
        boolean stop = false;

        // Matching on the check number first lets a record made earlier for the same check be
        // reused, and its id is copied onto the entry. The number is cut as newKm stores it.
        DynamicObject km = QueryServiceHelper.queryOne(KM_ENTITY, "id,status,uploadstatus", new QFilter[]{new QFilter("number","=",cutNumber(checkNumber))});
        if (km != null){
            entry.set("kmid", km.getLong("id"));
        }else{
            // Fallback for an entry that already carries a kmid. Only the status fields are read,
            // because the id is taken from the entry itself.
            long kmId = entry.getLong("kmid");
            km = QueryServiceHelper.queryOne(KM_ENTITY, "status,uploadstatus", new QFilter[]{new QFilter("id","=",kmId)});
        }

        // Read after the possible update above so that both branches use the same id; when no
        // record was found, newKm sets kmid itself.
        long kmId = entry.getLong("kmid");
        if (km == null){
            newKm(checkNumber, attachInfo, entry, textOcrInfo);
        } else {
            String kmStatus = km.getString("status");
            String kmUploadStatus = km.getString("uploadstatus");
            entry.set("runtimestatus", kmUploadStatus);
            log.info("准备执行文本附件增强，当前预处理结果:" + kmStatus + "_" + kmUploadStatus);

            // Upload status "S" leaves the record alone. Otherwise status "A" is submitted and
            // then audited only if the submit succeeds, "B" is audited directly, and upload status
            // "F" with any other status is unaudited and then audited again.
            if (!"S".equals(kmUploadStatus) ) {
                if ("A".equals(kmStatus)) {
                    OperationResult submit = OperationServiceHelper.executeOperate("submit", KM_ENTITY, new Object[]{kmId});

                    log.info(submit.getMessage());
                    if (submit.isSuccess()) {
                        stop = true;
                        executeAudit(kmId);
                    }
                } else if ("B".equals(kmStatus)) {
                    stop = true;
                    executeAudit(kmId);
                } else if ("F".equals(kmUploadStatus)) {
                    stop = true;
                    executeUnAudit(kmId);
                    executeAudit(kmId);

                }
            }
        }
        return stop;
    }

    /**
     * Keeps only the first 80 characters of a check number, the form a record's number is stored
     * in; for example, a 95-character check number gives characters 0 to 79.
     */
    private static String cutNumber(String number) {
        return number.length() > 80 ? number.substring(0, 80) : number;
    }

    /**
     * 新建知识库
     */
    private static void newKm(String number, Map<String, Object> attachInfo, DynamicObject entry, String allContent){
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(KM_ENTITY, true, OperateOption.create());
        number = cutNumber(number);
        data.set("number", number);
        String attachName = entry.getString("attachname");
        data.set("name", attachName);
        data.set("group", BusinessDataServiceHelper.loadSingle(DEFAULT_GROUP, KM_GROUP));
        // OCR text from the caller is used as is; the attachment file is fetched and parsed only
        // when that text is null or empty.
        if (StringUtils.isEmpty(allContent)){
            String fileType = (String)attachInfo.get("type");
            String fileUrl = (String)attachInfo.get("relativeUrl");
            if (StringUtils.isEmpty(fileUrl)) {
                fileUrl = (String) attachInfo.get("url");
            }

            InputStream is = null;
            try {
                // Values starting with "http" are fetched over HTTP; anything else is read as a
                // path in the attachment file service.
                if (fileUrl.startsWith("http")) {
                    is = HttpUtil.getInputStreamByHttpUrl(fileUrl);
                } else {
                    is = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl);
                }
                allContent = CQAttachmentHelper.parseFileContent(fileType, is, fileUrl, KM_ENTITY, false);
            }
            finally {
                // Closing in finally releases the stream even when parsing throws; a close failure
                // is only logged, while fetch or parse exceptions still reach the caller.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        log.error("fail to close input stream:" + e.getMessage(), e);
                    }
                }
            }
        }
        data.set("inputcontent_tag", allContent);

        OperationResult operationResult = SaveServiceHelper.saveOperate(KM_ENTITY, new DynamicObject[]{data}, OperateOption.create());
        if (operationResult.isSuccess()) {
            // Taken from the save result so the same id can drive the audit and the re-query
            // below.
            long pkValue = (Long) operationResult.getSuccessPkIds().get(0);
            operationResult = OperationServiceHelper.executeOperate("submit", KM_ENTITY, new DynamicObject[]{data}, OperateOption.create());
            if (operationResult.isSuccess()) {
                executeAudit(pkValue);
                // Re-read after the audit so that runtimestatus holds the upload status the audit
                // left behind.
                DynamicObject km = QueryServiceHelper.queryOne(KM_ENTITY, "id,uploadstatus", new QFilter[]{new QFilter("id","=",pkValue)});
                entry.set("km_key", KM_ENTITY);
                entry.set("kmid", km.getLong("id"));
                entry.set("runtimestatus", km.getString("uploadstatus"));
            }
        }
    }

    /**
     * 执行审核
     */
    private static OperationResult executeAudit(Object pkValue){
        // Any exception from the audit or the createSource call is logged and turned into null;
        // the callers here ignore the return value.
        try {
            OperationResult audit = OperationServiceHelper.executeOperate("audit", KM_ENTITY, new Object[]{pkValue});
            // Runs whether or not the audit succeeded, passing the record id as a string.
            DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "createSource", new Object[]{"FGPTAS", "NEWREPO",String.valueOf(pkValue), ""});

            log.info(audit.getMessage());
            return audit;
        }catch (Exception e){
            log.error(e);
            return null;
        }
    }

    /**
     * 执行反审核
     */
    private static OperationResult executeUnAudit(Object pkValue){
        try {
            OperationResult unAudit = OperationServiceHelper.executeOperate("unaudit", KM_ENTITY, new Object[]{pkValue});

            log.info(unAudit.getMessage());
            return unAudit;
        }catch (Exception e){
            log.error(e);
            return null;
        }
    }
}

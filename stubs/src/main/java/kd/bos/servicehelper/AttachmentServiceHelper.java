/*
 * Stand-in for the host platform's attachment-panel service: attachments are records of the
 * platform entity bos_attachment (form id, bill pk, panel key, name, url, type, size).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

/**
 * Reads the attachments shown on the attachment panels of bills. Each attachment is a map with
 * attPkId (the record id), name, type (the extension), size, url (download URL), previewurl and,
 * when the stored url is a path of the attachment file service rather than an http URL,
 * relativeUrl (that path).
 */
public class AttachmentServiceHelper {

    private static final String ENTITY = "bos_attachment";

    /**
     * Returns the attachments of bill pkId of form formId, grouped by panel key.
     */
    public static Map<String, List<Map<String, Object>>> getAttachmentsForApi(String formId, Object pkId) {
        Map<String, List<Map<String, Object>>> panels = new LinkedHashMap<>();
        for (DynamicObject row : query(formId, pkId, null)) {
            panels.computeIfAbsent(row.getString("attachkey"), k -> new ArrayList<>()).add(toMap(row));
        }
        return panels;
    }

    /**
     * Returns, for each of the bills pkIds of form formId, the attachments of panel attachKey,
     * keyed by the bill pk as text; a bill without any is left out. The last argument is not used
     * by this stand-in.
     */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey,
                                                                        boolean b) {
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        for (Object pkId : pkIds) {
            for (DynamicObject row : query(formId, pkId, attachKey)) {
                result.computeIfAbsent(String.valueOf(pkId), k -> new ArrayList<>()).add(toMap(row));
            }
        }
        return result;
    }

    private static List<DynamicObject> query(String formId, Object pkId, String attachKey) {
        QFilter filter = new QFilter("formid", "=", formId).and(new QFilter("billpk", "=", String.valueOf(pkId)));
        if (attachKey != null) {
            filter = filter.and(new QFilter("attachkey", "=", attachKey));
        }
        return QueryServiceHelper.query(ENTITY, "id,attachkey,name,url,type,size", new QFilter[]{filter}, "id");
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> attach = new HashMap<>();
        String url = row.getString("url");
        String domain = UrlService.getDomainContextUrl();
        boolean http = url.startsWith("http");
        attach.put("attPkId", row.getLong("id"));
        attach.put("name", row.getString("name"));
        attach.put("type", row.getString("type"));
        attach.put("size", row.getLong("size"));
        attach.put("url", http ? url : domain + "/attachment/download.do?path=" + url);
        attach.put("previewurl", http ? url : domain + "/attachment/preview.do?path=" + url);
        if (!http) {
            attach.put("relativeUrl", url);
        }
        return attach;
    }
}

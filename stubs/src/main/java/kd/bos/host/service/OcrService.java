/*
 * Stand-in for the host platform's vision (document recognition) service: the registry of
 * extraction plans (entity cvp_ie_mouldplan) and tamper detection of attachment files. It also
 * reads attachment files and their text for the classification stand-in.
 */
package kd.bos.host.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.gptas.kmbase.parser.FileParseFactory;
import kd.bos.host.ocr.OcrPage;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Extraction plans and tamper detection. Replies are JSON strings with errorCode (0 on
 * success), errorMsg and data.
 */
public class OcrService {

    private static final Log log = LogFactory.getLog(OcrService.class);

    static final String PLAN_ENTITY = "cvp_ie_mouldplan";

    private static final List<String> IMAGE_TYPES = Arrays.asList("png", "jpg", "jpeg", "bmp", "gif", "tif", "tiff", "webp");

    /** Tamper-detection tasks: task id to file path. */
    private static final Map<String, String> TAMPER_TASKS = new ConcurrentHashMap<>();

    /**
     * Creates or replaces the extraction plan planInfo.fnumber with its name, models and fields
     * (ffields: fseq, fextractfield, fexdescription, foutput, ftablename). Reply data.planNumber;
     * a plan without a name is refused with errorCode 1 and no data.
     */
    public static String createIeMouldPlan(Map<String, Object> planInfo) {
        String number = (String) planInfo.get("fnumber");
        if (planInfo.get("fname") == null || planInfo.get("fname").toString().trim().isEmpty()) {
            return reply(1, "extraction plan name is required: " + number, null);
        }
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(PLAN_ENTITY, new QFilter[]{new QFilter("number", "=", number)});
        if (plan == null) {
            plan = BusinessDataServiceHelper.newDynamicObject(PLAN_ENTITY);
            plan.set("number", number);
        }
        plan.set("name", planInfo.get("fname"));
        plan.set("extract_way", planInfo.get("fextract_way"));
        plan.set("multi_model", planInfo.get("fmulti_model"));
        plan.set("doc_extract_model", planInfo.get("fdoc_extract_model"));
        plan.set("llm", planInfo.get("fllm"));
        plan.set("reserve_tokens", planInfo.get("freserve_tokens"));
        DynamicObjectCollection fields = plan.getDynamicObjectCollection("entryentity");
        fields.clear();
        for (Object item : (List<?>) planInfo.get("ffields")) {
            Map<?, ?> field = (Map<?, ?>) item;
            DynamicObject row = fields.addNew();
            row.set("fieldseq", ((Number) field.get("fseq")).intValue());
            row.set("extractfield", field.get("fextractfield"));
            row.set("tablename", field.get("ftablename"));
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});
        Map<String, Object> data = new HashMap<>();
        data.put("planNumber", number);
        return reply(0, "", data);
    }

    /**
     * Deletes the extraction plan with the given number; errorCode 1 when there is none.
     */
    public static String deleteIeMouldPlan(String number) {
        QFilter[] filter = {new QFilter("number", "=", number)};
        if (BusinessDataServiceHelper.loadSingle(PLAN_ENTITY, filter) == null) {
            return reply(1, "extraction plan not found: " + number, null);
        }
        DeleteServiceHelper.delete(PLAN_ENTITY, filter);
        return reply(0, "", null);
    }

    /**
     * Starts tamper detection of the file at path (a file-service path or an http URL). Reply
     * data.taskId.
     */
    public static String createTamperDetectTask(String path, String scene) {
        String taskId = UUID.randomUUID().toString();
        TAMPER_TASKS.put(taskId, path);
        Map<String, Object> data = new HashMap<>();
        data.put("taskId", taskId);
        return reply(0, "", data);
    }

    /**
     * Result of a tamper-detection task: data.status FINISHED with data.conclusion {label,
     * summary}, label "tampered" for a PDF saved more than once (more than one %%EOF marker) and
     * "clean" otherwise; FAILED with data.errorMessage when the file cannot be read. An unknown
     * task gives errorCode 1.
     */
    public static String queryTamperDetectResult(String taskId) {
        String path = TAMPER_TASKS.get(taskId);
        if (path == null) {
            return reply(1, "tamper detection task not found: " + taskId, null);
        }
        Map<String, Object> data = new HashMap<>();
        try {
            String content = new String(bytes(path), StandardCharsets.ISO_8859_1);
            int saves = content.startsWith("%PDF") ? content.split("%%EOF", -1).length - 1 : 0;
            Map<String, Object> conclusion = new HashMap<>();
            conclusion.put("label", saves > 1 ? "tampered" : "clean");
            conclusion.put("summary", saves > 1 ? "The PDF was saved " + saves + " times (incremental updates)."
                    : "No later modification found.");
            data.put("status", "FINISHED");
            data.put("conclusion", conclusion);
        } catch (IOException | RuntimeException e) {
            log.error("tamper detection of " + path + " failed", e);
            data.put("status", "FAILED");
            data.put("errorMessage", e.toString());
        }
        return reply(0, "", data);
    }

    static String reply(int errorCode, String errorMsg, Object data) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("errorCode", errorCode);
        reply.put("errorMsg", errorMsg);
        reply.put("data", data);
        return JSON.toJSONString(reply);
    }

    /**
     * The bytes of a file: an http(s) URL is fetched, anything else is a file-service path.
     */
    static byte[] bytes(String path) throws IOException {
        try (InputStream in = path.startsWith("http") ? new URL(path).openStream()
                : FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            return OcrPage.readAll(in);
        }
    }

    /**
     * The extension of a path or URL, lower case ("" when it has none).
     */
    static String extension(String path) {
        String name = path.replaceAll("[?#].*$", "");
        int dot = name.lastIndexOf('.');
        return dot < name.lastIndexOf('/') + 1 ? "" : name.substring(dot + 1).toLowerCase();
    }

    /**
     * The text of a file: an image through tesseract (Chinese and English, or English alone when
     * the Chinese data is not installed), a PDF through PDFBox, anything else as UTF-8 text.
     */
    static String text(String path) throws IOException {
        byte[] content = bytes(path);
        String type = extension(path);
        if (!IMAGE_TYPES.contains(type)) {
            return FileParseFactory.getParser(type, "").parse(new ByteArrayInputStream(content), path, null);
        }
        return imageText(content);
    }

    /**
     * The text of a picture through tesseract, read as the OCR stand-in reads it.
     */
    static String imageText(byte[] content) throws IOException {
        return OcrPage.read(content, 1).text();
    }
}

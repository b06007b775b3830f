/*
 * Stand-in for the host platform's vision document-classification service: the registry of
 * classifiers (entity cvp_cls_info) and classification tasks. A task reads each file's text,
 * picks the classifier's templates whose names occur in it (more than one: a mixed file), and
 * fills each one's extraction plan (entity cvp_ie_mouldplan) from the text's "field: value" lines.
 * A workbook (.xlsx, .xls, read through Apache POI) is classified sheet by sheet, with the pictures
 * in its sheets.
 */
package kd.bos.host.service;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Shape;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Classifiers and classification tasks.
 */
public class OcrClassifierService {

    private static final Log log = LogFactory.getLog(OcrClassifierService.class);

    private static final String CLASSIFIER_ENTITY = "cvp_cls_info";

    /** Classification tasks: task id to the classifier number followed by the file paths. */
    private static final Map<String, List<String>> TASKS = new ConcurrentHashMap<>();

    /**
     * Creates or replaces the classifiers of a JSON array (clsNumber, clsName, clsLlmType,
     * clsFileExtractModel, clsLlmNumber, clsMultiLlmNumber, templateInfos[{llmDocType,
     * llmTempNum}]), usable at once (status C). Reply data: [{clsNumber}] of each one saved.
     */
    public static String updateClassifierInfos(String classifiers) {
        List<Map<String, Object>> saved = new ArrayList<>();
        for (JSONObject info : JSON.parseArray(classifiers, JSONObject.class)) {
            String number = info.getString("clsNumber");
            DynamicObject classifier = load(CLASSIFIER_ENTITY, number);
            if (classifier == null) {
                classifier = BusinessDataServiceHelper.newDynamicObject(CLASSIFIER_ENTITY);
                classifier.set("number", number);
            }
            classifier.set("name", info.getString("clsName"));
            classifier.set("status", "C");
            classifier.set("classifier_llmtype", info.getString("clsLlmType"));
            classifier.set("multi_llm", info.getString("clsMultiLlmNumber"));
            classifier.set("text_extract_model", info.getString("clsFileExtractModel"));
            classifier.set("llm", info.getString("clsLlmNumber"));
            DynamicObjectCollection templates = classifier.getDynamicObjectCollection("entryentity");
            templates.clear();
            List<JSONObject> templateInfos = info.containsKey("templateInfos")
                    ? info.getJSONArray("templateInfos").toJavaList(JSONObject.class) : new ArrayList<>();
            for (JSONObject templateInfo : templateInfos) {
                DynamicObject template = templates.addNew();
                template.set("doctype", templateInfo.getString("llmDocType"));
                template.set("tempnum", templateInfo.getString("llmTempNum"));
            }
            SaveServiceHelper.save(new DynamicObject[]{classifier});
            Map<String, Object> done = new HashMap<>();
            done.put("clsNumber", number);
            saved.add(done);
        }
        return OcrService.reply(0, "", saved);
    }

    /**
     * Deletes the classifiers whose numbers a JSON array lists.
     */
    public static String deleteClassifierInfos(String numbers) {
        DeleteServiceHelper.delete(CLASSIFIER_ENTITY, new QFilter[]{new QFilter("number", "in", JSON.parseArray(numbers, String.class))});
        return OcrService.reply(0, "", null);
    }

    /**
     * Starts classifying the files (file-service paths or http URLs) with the classifier
     * classifierNumber. Reply data: the task id; errorCode 1 for an unknown classifier.
     */
    public static String createClassifyFilesTask(String classifierNumber, String s2, String s3, List<String> fileUrls) {
        if (load(CLASSIFIER_ENTITY, classifierNumber) == null) {
            return OcrService.reply(1, "classifier not found: " + classifierNumber, null);
        }
        String taskId = UUID.randomUUID().toString();
        List<String> task = new ArrayList<>();
        task.add(classifierNumber);
        task.addAll(fileUrls);
        TASKS.put(taskId, task);
        return OcrService.reply(0, "", taskId);
    }

    /**
     * Result of a classification task: a map with errorCode ("0", or "1" for an unknown task),
     * errorMsg and data, a JSON string {claData: {claFileInfos[], claRecoginzeDatas[]}}. A file
     * gets templateName "not found" when no template name occurs in its text, templateId "0" when
     * its template has no extraction plan, and otherwise the plan's id with tieResult {llmInfo:
     * {cfN: [{text}]}, llmTableInfo: {tK: [{tfN: {text}}]}}. A file holding the names of several
     * templates is mixed: isMultiple true and multiplePlanResults [{clsTypeName, ieMouldId,
     * llmDatas: [tieResult]}], one per template. A workbook gives one file info per sheet
     * (sourceType "excel") and one per picture in a sheet (sourceType "excelImage", parentImageId
     * the sheet's imageId), each with its own recognition.
     */
    public static Map<String, Object> queryClassifyResult(String taskId) {
        Map<String, Object> reply = new HashMap<>();
        List<String> task = TASKS.get(taskId);
        if (task == null) {
            reply.put("errorCode", "1");
            reply.put("errorMsg", "classification task not found: " + taskId);
            return reply;
        }
        DynamicObject classifier = load(CLASSIFIER_ENTITY, task.get(0));
        List<DynamicObject> templates = classifier == null ? new ArrayList<>() : classifier.getDynamicObjectCollection("entryentity");
        List<Map<String, Object>> fileInfos = new ArrayList<>();
        List<Map<String, Object>> recognizeDatas = new ArrayList<>();
        for (int i = 1; i < task.size(); i++) {
            String url = task.get(i);
            String imageId = taskId + "-" + i;
            String type = OcrService.extension(url);
            List<Map<String, Object>> infos = new ArrayList<>();
            List<Map<String, Object>> recognized = new ArrayList<>();
            try {
                if (type.startsWith("xls")) {
                    sheets(imageId, url, templates, infos, recognized);
                } else {
                    recognized.add(recognize(imageId, OcrService.text(url), templates));
                    infos.add(fileInfo(imageId, url, url.substring(url.lastIndexOf('/') + 1), type));
                }
            } catch (Exception e) {
                log.error("classification: cannot read {}: {}", url, e.toString());
                infos.clear();
                recognized.clear();
                infos.add(fileInfo(imageId, url, url.substring(url.lastIndexOf('/') + 1), type));
                infos.get(0).put("status", "failed");
                infos.get(0).put("errorMsg", e.toString());
            }
            fileInfos.addAll(infos);
            recognizeDatas.addAll(recognized);
        }
        Map<String, Object> claData = new LinkedHashMap<>();
        claData.put("claFileInfos", fileInfos);
        claData.put("claRecoginzeDatas", recognizeDatas);
        Map<String, Object> data = new HashMap<>();
        data.put("claData", claData);
        reply.put("errorCode", "0");
        reply.put("errorMsg", "");
        reply.put("data", JSON.toJSONString(data));
        return reply;
    }

    /**
     * A workbook's items: one per sheet (sourceType excel, its text the sheet's rows, cells joined
     * by spaces) and one per picture in a sheet (sourceType excelImage, parentImageId the sheet's
     * imageId, its text through OCR), each with its recognition.
     */
    private static void sheets(String imageId, String url, List<DynamicObject> templates, List<Map<String, Object>> infos,
            List<Map<String, Object>> recognized) throws Exception {
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(OcrService.bytes(url)))) {
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                Sheet sheet = workbook.getSheetAt(s);
                String sheetId = imageId + "-" + (s + 1);
                StringBuilder text = new StringBuilder();
                for (Row row : sheet) {
                    for (Cell cell : row) {
                        text.append(formatter.formatCellValue(cell)).append(' ');
                    }
                    text.append('\n');
                }
                infos.add(fileInfo(sheetId, url, sheet.getSheetName(), "excel"));
                recognized.add(recognize(sheetId, text.toString(), templates));
                int p = 0;
                for (Shape shape : sheet.getDrawingPatriarch() == null ? Collections.<Shape>emptyList() : sheet.getDrawingPatriarch()) {
                    if (shape instanceof Picture) {
                        PictureData picture = ((Picture) shape).getPictureData();
                        String pictureId = sheetId + "-" + (++p);
                        Map<String, Object> info = fileInfo(pictureId, url, "image" + p + "." + picture.suggestFileExtension(), "excelImage");
                        info.put("parentImageId", sheetId);
                        infos.add(info);
                        recognized.add(recognize(pictureId, OcrService.imageText(picture.getData()), templates));
                    }
                }
            }
        }
    }

    private static Map<String, Object> fileInfo(String imageId, String url, String name, String sourceType) {
        Map<String, Object> fileInfo = new LinkedHashMap<>();
        fileInfo.put("imageId", imageId);
        fileInfo.put("originalFileUrl", url);
        fileInfo.put("imagePath", url);
        fileInfo.put("imageName", name);
        fileInfo.put("sourceType", sourceType);
        fileInfo.put("status", "success");
        return fileInfo;
    }

    /**
     * The recognition of one item's text: the templates whose names occur in it, each with its
     * plan's fields.
     */
    private static Map<String, Object> recognize(String imageId, String text, List<DynamicObject> templates) {
        Map<String, Object> recognize = new LinkedHashMap<>();
        recognize.put("imageId", imageId);
        recognize.put("isMultiple", false);
        recognize.put("templateId", "0");
        recognize.put("templateName", "not found");
        List<Map<String, Object>> plans = new ArrayList<>();
        for (DynamicObject template : templates) {
            String name = template.getString("doctype");
            if (!name.isEmpty() && text.contains(name)) {
                String planNumber = template.getString("tempnum");
                DynamicObject plan = planNumber.isEmpty() ? null : load(OcrService.PLAN_ENTITY, planNumber);
                Map<String, Object> planResult = new LinkedHashMap<>();
                planResult.put("clsTypeName", name);
                planResult.put("ieMouldId", plan == null ? "0" : String.valueOf(plan.getLong("id")));
                planResult.put("llmDatas", Collections.singletonList(plan == null ? new HashMap<>() : extract(plan, text)));
                plans.add(planResult);
            }
        }
        if (plans.size() > 1) {
            recognize.put("isMultiple", true);
            recognize.put("multiplePlanResults", plans);
        } else if (plans.size() == 1) {
            recognize.put("templateName", plans.get(0).get("clsTypeName"));
            recognize.put("templateId", plans.get(0).get("ieMouldId"));
            recognize.put("tieResult", ((List<?>) plans.get(0).get("llmDatas")).get(0));
        }
        return recognize;
    }

    /**
     * The plan's fields filled from the text: head field n as cfN, field n of the k-th table (in
     * the plan's order) as row cells tfN of tK; the i-th row takes each field's i-th value.
     */
    private static Map<String, Object> extract(DynamicObject plan, String text) {
        Map<String, Object> llmInfo = new LinkedHashMap<>();
        Map<String, String> tableKeys = new HashMap<>();
        Map<String, Map<String, List<String>>> tables = new LinkedHashMap<>();
        for (DynamicObject field : plan.getDynamicObjectCollection("entryentity")) {
            List<String> values = GaiPromptService.fieldValues(text, field.getString("extractfield"));
            String table = field.getString("tablename");
            if (table.isEmpty()) {
                llmInfo.put("cf" + field.getInt("fieldseq"), values.stream().map(OcrClassifierService::cell).collect(Collectors.toList()));
            } else {
                String tableKey = tableKeys.computeIfAbsent(table, t -> "t" + (tableKeys.size() + 1));
                tables.computeIfAbsent(tableKey, t -> new LinkedHashMap<>()).put("tf" + field.getInt("fieldseq"), values);
            }
        }
        Map<String, Object> llmTableInfo = new LinkedHashMap<>();
        tables.forEach((tableKey, fields) -> llmTableInfo.put(tableKey, GaiPromptService.entryRows(fields).stream()
                .map(row -> row.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, cell -> cell(cell.getValue()))))
                .collect(Collectors.toList())));
        Map<String, Object> tieResult = new LinkedHashMap<>();
        tieResult.put("llmInfo", llmInfo);
        tieResult.put("llmTableInfo", llmTableInfo);
        return tieResult;
    }

    private static Map<String, String> cell(String text) {
        Map<String, String> cell = new HashMap<>();
        cell.put("text", text);
        return cell;
    }

    private static DynamicObject load(String entity, String number) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter("number", "=", number)});
    }
}

/*
 * Tests of the picture pre-audit through BillAuditHelper.process on the picture data set, with the
 * OCR stand-in server for the OCR systems BD and AL.
 */
package kd.fi.fgptas.business.audit.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.host.ocr.OcrStandInServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.TestHost;
import kd.fi.fgptas.business.audit.BillAttachPreProcessHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.sdk.fi.fgptas.extpoint.attachment.IBillAuditHandler;
import kd.sdk.fi.fgptas.extpoint.attachment.IPictureAnalysis;
import kd.sdk.fi.fgptas.extpoint.attachment.PictureAnalysisResult;
import kd.sdk.fi.fgptas.extpoint.attachment.PictureAnalysisStatus;

class PicturePreAuditTest {

    /**
     * VAT and HOTEL are the template ids expected as attachTemplate of the VAT invoice and hotel
     * receipt rows.
     */
    private static final long BILL = 1900000000001L;
    private static final long VAT = 900001L;
    private static final long HOTEL = 1900000000202L;

    private static OcrStandInServer server;

    @BeforeAll
    static void startOcr() throws IOException {
        // Port 0 lets the server take a free port, read back by open through server.port().
        server = TestHost.startOcr();
    }

    @AfterAll
    static void stopOcr() {
        server.stop();
    }

    @Test
    void baiduPreAuditMatchesExtractsSealsAndTamperChecks() throws IOException {
        // Handler.calls is static and outlives a test, so it is cleared before this run.
        register(open("BD"), "IBillAuditHandler", Handler.class);
        Handler.calls.clear();
        BillAuditHelperParam param = param().isomerismBillId("EXT-1");
        // process answers at once while the task runs in the background, and the cache key
        // modalPreBillUUID_<bill> is held meanwhile.
        assertTrue(BillAuditHelper.process(param).isSuccess());
        assertNotNull(AppCache.get("fgptas").get("modalPreBillUUID_" + BILL, String.class));
        // A second call for the same bill is refused while the key exists; after awaitQuiet the
        // key is gone.
        assertFalse(BillAuditHelper.process(param).isSuccess(), "the bill is locked while its task runs");
        ThreadService.awaitQuiet();
        assertNull(AppCache.get("fgptas").get("modalPreBillUUID_" + BILL, String.class));

        Map<String, Map<String, Object>> rows = rows();
        JSONObject vat = elements(rows, "vat_invoice.png");
        assertEquals(VAT, rows.get("vat_invoice.png").get("attachTemplate"));
        assertEquals("1280.50", vat.getString("amount"));
        assertEquals("2024-03-15", vat.getString("invoicedate"));
        assertEquals("Finance Seal of ACME Trading", seal(vat));
        // The preview URL carries a kd_cs_ticket parameter.
        assertTrue(((String) rows.get("vat_invoice.png").get("previewUrl")).contains("&kd_cs_ticket="));
        JSONObject hotel = elements(rows, "hotel_receipt.png");
        assertEquals(HOTEL, rows.get("hotel_receipt.png").get("attachTemplate"));
        assertEquals("14:30:00", hotel.getString("checkintime"));
        // open, unlike openPanels, keeps tamper detection on the hotel template, so tamper_result
        // is filled.
        assertEquals("clean", hotel.getString("tamper_result"));
        assertEquals("4", rows.get("team_photo.png").get("auditElementStatus"));
        assertEquals("Company Seal of Metro Rail", seal(elements(rows, "ext_invoice.pdf")), "a one-page PDF counts as a picture");

        DynamicObject record = record();
        assertEquals("1", record.getString("status"));
        // The handler was notified exactly once, with the id of the bill's pre-process record.
        assertEquals(Collections.singletonList(record.getLong("id")), Handler.calls);
        assertNull(retryRecord());
        Date executeTime = record.getDate("executetime");
        // A rerun with nothing changed leaves executetime as it was.
        run(param);
        assertEquals(executeTime, record().getDate("executetime"), "nothing changed");
    }

    @Test
    void aliPreAuditWithSealOnlyTemplate() {
        openPanels("AL");
        DynamicObject template = BusinessDataServiceHelper.loadSingle(VAT, "fgptas_attachtemplate");
        // Points the VAT template's seal OCR at config 1900000000042 of the data set.
        template.set("sealocrsys", 1900000000042L);
        // Only sealentry rows are kept, so the VAT result is expected to hold the sealentry key
        // alone.
        template.getDynamicObjectCollection("entryentity").removeIf(e -> !"sealentry".equals(e.getString("auditelementgroupno")));
        SaveServiceHelper.save(new DynamicObject[]{template});
        run(param());

        Map<String, Map<String, Object>> rows = rows();
        assertEquals(2, rows.size(), "the bill image is out of the scope");
        JSONObject vat = elements(rows, "vat_invoice.png");
        assertEquals(Collections.singleton("sealentry"), vat.keySet());
        assertEquals("Finance Seal of ACME Trading", seal(vat));
        assertEquals("860.00", elements(rows, "hotel_receipt.png").getString("total"));
        // Every entry row names AL as its OCR system.
        record().getDynamicObjectCollection("entryentity").forEach(e -> assertEquals("AL", e.getString("ocrsys.number")));
    }

    @Test
    void ocrFailureKeepsRetryRecordAndPartialRetryRedoesFailedRowsOnly() throws IOException {
        Path dir = openPanels("BD");
        Path file = dir.resolve("files/hotel_receipt.png");
        // Moving the hotel receipt aside makes its OCR fail; it is moved back before the retry.
        Files.move(file, dir.resolve("aside.png"));
        run(param());
        // The failed row has ocrStatus "2" and auditElementStatus "3", the record status "2", no
        // decision is asked for, and a retry record counts one try.
        assertEquals("2", rows().get("hotel_receipt.png").get("ocrStatus"));
        assertEquals("3", rows().get("hotel_receipt.png").get("auditElementStatus"));
        assertEquals("2", record().getString("status"));
        assertEquals(false, BillAttachPreProcessHelper.getPreProcessResult(BILL).get("needExecuteDecision"));
        assertEquals(1, retryRecord().getInt("retrytimes"));

        Files.move(dir.resolve("aside.png"), file);
        // The VAT request id and execute time are captured to show what the default retry touches.
        String vatRequest = entry("vat_invoice.png").getString("extractrequestid");
        Date executeTime = record().getDate("executetime");
        // The default retry redoes only the failed row: the hotel row reaches "1", the VAT request
        // id stays, executetime moves and the retry record is gone.
        run(param());
        assertEquals("1", rows().get("hotel_receipt.png").get("auditElementStatus"));
        assertEquals(vatRequest, entry("vat_invoice.png").getString("extractrequestid"), "a row that succeeded is left alone");
        assertNotEquals(executeTime, record().getDate("executetime"));
        assertNull(retryRecord());

        // retryScope "all" redoes every row, so the VAT row gets a new request id.
        run(param().retryScope("all"));
        assertNotEquals(vatRequest, entry("vat_invoice.png").getString("extractrequestid"));
    }

    @Test
    void registeredPictureAnalysisReplacesTheOcrSystem() throws IOException {
        // The registered IPictureAnalysis replaces OCR; Analysis succeeds only for the hotel
        // receipt.
        register(openPanels("BD"), "IPictureAnalysis", Analysis.class);
        run(param());
        Map<String, Map<String, Object>> rows = rows();
        // The hotel row is still matched to HOTEL and its guest and total come from the plain
        // text.
        assertEquals(HOTEL, rows.get("hotel_receipt.png").get("attachTemplate"));
        assertEquals("Jane Doe", elements(rows, "hotel_receipt.png").getString("guest"));
        assertEquals("99.00", elements(rows, "hotel_receipt.png").getString("total"));
        // The VAT picture, refused by Analysis, ends with ocrStatus "2", and the record with
        // status "2".
        assertEquals("2", rows.get("vat_invoice.png").get("ocrStatus"));
        assertEquals("2", record().getString("status"));
    }

    /** Records the pre-audit record of each notification. */
    public static class Handler implements IBillAuditHandler {
        static final List<Long> calls = new ArrayList<>();

        @Override
        public void afterExecuteBillAudit(boolean forceAll, Object entityId, String entityNumber, long modalPreId) {
            calls.add(modalPreId);
        }
    }

    /** Reads the hotel receipt as plain text and fails on every other picture. */
    public static class Analysis implements IPictureAnalysis {
        @Override
        public List<PictureAnalysisResult> toText(List<Map<String, Object>> attachInfos) {
            // One result per attachInfo, in input order, chosen by the "name" key.
            List<PictureAnalysisResult> results = new ArrayList<>();
            for (Map<String, Object> attachInfo : attachInfos) {
                boolean hotel = "hotel_receipt.png".equals(attachInfo.get("name"));
                PictureAnalysisResult result = new PictureAnalysisResult();
                result.setAttachInfo(attachInfo);
                result.setStatus(hotel ? PictureAnalysisStatus.SUCCESS : PictureAnalysisStatus.ERROR);
                result.setResult(hotel ? "Hotel Receipt; Guest: Jane Doe; Total: USD 99.00" : "unreadable");
                results.add(result);
            }
            return results;
        }

        @Override
        public String toPrompt(String ocrResponse) {
            // Passes the analysis text on unchanged as the prompt.
            return ocrResponse;
        }
    }

    /** The data set with ocr_system set and both OCR systems pointing at the stand-in. */
    private static Path open(String ocrSystem) {
        Path dir = TestHost.open("picture");
        for (DynamicObject config : BusinessDataServiceHelper.load("fgptas_ocrsys_config", "id,url", new QFilter[0])) {
            config.set("url", "http://127.0.0.1:" + server.port());
            SaveServiceHelper.save(new DynamicObject[]{config});
        }
        // ocr_system chooses which OCR system the pre-audit uses.
        setParam("ocr_system", ocrSystem);
        return dir;
    }

    /** Like open, with the panel attachments only and without tamper detection (which waits 5 s). */
    private static Path openPanels(String ocrSystem) {
        Path dir = open(ocrSystem);
        // Scope "at" limits the pre-audit to panel attachments, which drops the bill image.
        setParam("preprocess_attach_scope", "at");
        DynamicObject hotel = BusinessDataServiceHelper.loadSingle(HOTEL, "fgptas_attachtemplate");
        hotel.set("payrecorddetect", false);
        SaveServiceHelper.save(new DynamicObject[]{hotel});
        return dir;
    }

    private static void register(Path dir, String point, Class<?> plugin) throws IOException {
        // Writes plugins.properties with a single line, overwriting it, so each call leaves only
        // one plugin registered.
        Files.write(dir.resolve("plugins.properties"), ("kd.sdk.fi.fgptas.extpoint.attachment." + point + "=" + plugin.getName()).getBytes());
    }

    private static void setParam(String key, String value) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle("idi_param_config", new QFilter[]{new QFilter("param_key", "=", key)});
        param.set("param_val", value);
        SaveServiceHelper.save(new DynamicObject[]{param});
    }

    private static BillAuditHelperParam param() {
        return new BillAuditHelperParam().entityNumber("er_expensebill").entityId(BILL).executePreAudit(true);
    }

    private static void run(BillAuditHelperParam param) {
        // Asserts that process accepted the request, then waits for its background work.
        assertTrue(BillAuditHelper.process(param).isSuccess());
        ThreadService.awaitQuiet();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> rows() {
        Map<String, Map<String, Object>> rows = new HashMap<>();
        // Keys the rows of the answer's data list by attachName; names are unique in this data
        // set.
        for (Map<String, Object> row : (List<Map<String, Object>>) BillAttachPreProcessHelper.getPreProcessResult(BILL).get("data")) {
            rows.put((String) row.get("attachName"), row);
        }
        return rows;
    }

    private static JSONObject elements(Map<String, Map<String, Object>> rows, String attachName) {
        // auditElementResult is a JSON string; it is parsed for field checks.
        return JSONObject.parseObject((String) rows.get(attachName).get("auditElementResult"));
    }

    private static String seal(JSONObject elements) {
        // Reads the seal text of the first sealentry row.
        return elements.getJSONArray("sealentry").getJSONObject(0).getString("seal");
    }

    private static DynamicObject record() {
        return BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new", new QFilter[]{new QFilter("billid", "=", BILL)});
    }

    private static DynamicObject entry(String attachName) {
        // Returns the first entry row whose attachname matches, or null when none does.
        return record().getDynamicObjectCollection("entryentity").stream()
                .filter(e -> attachName.equals(e.getString("attachname"))).findFirst().orElse(null);
    }

    private static DynamicObject retryRecord() {
        // Selects only retrytimes; a null result means no retry record is left for the bill.
        return QueryServiceHelper.queryOne("fgptas_audit_retry_new", "retrytimes", new QFilter[]{new QFilter("billid", "=", BILL)});
    }
}

/*
 * Tests of the pre-audit of a bill's text attachments (KmBillAudit) through BillAuditHelper.process
 * on the data set stubs/data/text (a six-page text PDF, a scanned two-page PDF, a text file and a
 * file that matches no template), with the OCR stand-in server: extraction from the first pages, the
 * OCR of scanned pages (through BD and AL) and the knowledge-base search, a failed page read again
 * alone, a page whose OCR task throws, a PDF of captioned pictures taken as a scan, and the reuse
 * of existing knowledge-base records.
 */
package kd.fi.fgptas.business.audit.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.host.ocr.OcrStandInServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.TestHost;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.fi.fgptas.business.audit.strategy.impl.BaiDuOcr;
import kd.fi.fgptas.business.audit.util.PdfUtil;
import kd.sdk.fi.fgptas.extpoint.attachment.MultiScanPdfOrcResponse;

class KmBillAuditTest {

    private static final long BILL = 1900000000001L;
    private static final String KM = "fgptas_km_audit_gp";
    private static final String PAGES = "fgptas_multipdf_orc_res";
    /** A port nothing listens on: every OCR call fails. */
    private static final String NO_OCR = "http://127.0.0.1:1";

    private static OcrStandInServer server;

    @BeforeAll
    static void start() throws IOException {
        server = TestHost.startOcr();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void open() {
        TestHost.open("text");
        ocrUrl("http://127.0.0.1:" + server.port());
    }

    @Test
    void readsEachTextAttachmentAndReusesItsRecordsOnTheNextRun() {
        // a stale BD token: each scanned page's request is repeated with a fresh one
        AppCache.get("fgptas").put("baidu_access_token", "24.stale");
        DynamicObject pre = preAudit("partial");
        assertEquals("1", pre.getString("status"));

        // matched by the first-page content (matching_text=content); supplier (page 3) and amount
        // (page 6) come from the knowledge-base search over the whole text
        DynamicObject contract = row(pre, "contract.pdf");
        assertElements(contract, "T001", "{\"contractno\":\"HT-2024-001\",\"supplier\":\"Acme Cloud Ltd\",\"amount\":\"12800.00\"}");
        assertEquals("S", contract.getString("runtimestatus"));
        assertEquals("3", contract.getString("llmparticipatestatus"));
        assertFalse(contract.getString("templaterequestid").isEmpty() || contract.getString("extractrequestid").isEmpty());
        assertFalse(contract.getBoolean("ismultiscanpdf"));

        // scanned: two pages read by OCR, the whole text is the first pages, so no knowledge base
        DynamicObject scan = row(pre, "scan.pdf");
        assertElements(scan, "T002", "{\"guest\":\"John Smith\",\"total\":\"560.00\"}");
        assertTrue(scan.getBoolean("ismultiscanpdf"));
        assertEquals(0L, scan.getLong("kmid"));
        assertEquals(2, BusinessDataServiceHelper.load(PAGES, "orcstatus", new QFilter[]{new QFilter("orcstatus", "=", true)}).length);

        // a text file: blank first page, matched by name, knowledge base from the parsed file
        DynamicObject receipt = row(pre, "Payment Receipt.txt");
        assertElements(receipt, "T003", "{\"receiptno\":\"SK-0088\",\"payer\":\"Kingstar Trading Co.\"}");
        assertEquals("S", receipt.getString("runtimestatus"));

        DynamicObject notes = row(pre, "notes.txt");
        assertNull(notes.getDynamicObject("attachtemplate"));
        assertEquals("4", notes.getString("auditelementstatus"));
        assertEquals("1", notes.getString("llmparticipatestatus"));
        assertEquals(PreProcessError.ATTACH_TEMPLATE_NOT_FOUND.getErrCode(),
                JSONObject.parseObject(notes.getString("auditelementresult_tag")).getString("errorCode"));

        // every row again: the records are reused and no page is read again (no OCR service now)
        ocrUrl(NO_OCR);
        pre = preAudit("all");
        assertEquals("1", pre.getString("status"));
        assertEquals(2, BusinessDataServiceHelper.load(KM, "id", null).length);
        assertEquals(contract.getLong("kmid"), row(pre, "contract.pdf").getLong("kmid"));
        assertElements(row(pre, "scan.pdf"), "T002", "{\"guest\":\"John Smith\",\"total\":\"560.00\"}");
    }

    @Test
    void readsOnlyTheFailedPagesAgain() {
        ocrUrl(NO_OCR);
        DynamicObject pre = preAudit("partial");
        assertEquals("2", pre.getString("status"));
        DynamicObject scan = row(pre, "scan.pdf");
        assertEquals("2", scan.getString("ocrstatus"));
        assertEquals("3", scan.getString("auditelementstatus"));
        DynamicObject[] pages = BusinessDataServiceHelper.load(PAGES, "pagenum,orcstatus,ocrresult_tag",
                new QFilter[]{new QFilter("modalpreentryid", "=", scan.getPkValue())});
        assertEquals(2, pages.length);

        // page 1 counts as read, with other text than the file holds
        DynamicObject page1 = pages[0].getInt("pagenum") == 1 ? pages[0] : pages[1];
        assertFalse(page1.getBoolean("orcstatus"));
        page1.set("orcstatus", true);
        page1.set("ocrresult_tag", "Hotel Invoice\nGuest: Jane Roe\n");
        SaveServiceHelper.save(new DynamicObject[]{page1});

        ocrUrl("http://127.0.0.1:" + server.port());
        pre = preAudit("partial");
        assertEquals("1", pre.getString("status"));
        assertElements(row(pre, "scan.pdf"), "T002", "{\"guest\":\"Jane Roe\",\"total\":\"560.00\"}");
    }

    /**
     * Each AL page's text is read as it comes, so the pages must not run together: page 1 ends with
     * the guest line and page 2 begins with "Room charges".
     */
    @Test
    void readsAScanThroughAlPageByPage() {
        DynamicObject system = BusinessDataServiceHelper.loadSingle("idi_param_config", new QFilter[]{new QFilter("param_key", "=", "ocr_system")});
        system.set("param_val", "AL");
        SaveServiceHelper.save(new DynamicObject[]{system});

        assertElements(row(preAudit("partial"), "scan.pdf"), "T002", "{\"guest\":\"John Smith\",\"total\":\"560.00\"}");
    }

    /**
     * The OCR task of page 2 throws: the scan fails and page 2 stays to be read again.
     */
    @Test
    void aPageWhoseOcrTaskThrowsFailsTheScan() {
        DynamicObject bd = BusinessDataServiceHelper.loadSingle("fgptas_ocrsys_config", new QFilter[]{new QFilter("number", "=", "BD")});
        bd.set("plugin", LosesPageTwo.class.getName());
        SaveServiceHelper.save(new DynamicObject[]{bd});

        DynamicObject pre = preAudit("partial");
        assertEquals("2", pre.getString("status"));
        DynamicObject scan = row(pre, "scan.pdf");
        assertEquals("2", scan.getString("ocrstatus"));
        DynamicObject page2 = BusinessDataServiceHelper.loadSingle(PAGES, new QFilter[]{
                new QFilter("modalpreentryid", "=", scan.getPkValue()), new QFilter("pagenum", "=", 2)});
        assertFalse(page2.getBoolean("orcstatus"));
        assertEquals(PreProcessError.GET_OCR_RESULT_EXCEPTION.getErrCode(), JSONObject.parseObject(page2.getString("ocrresult_tag")).getString("code"));
    }

    /**
     * A PDF of about one picture a page with a short caption counts as scanned.
     */
    @Test
    void picturesWithCaptionsCountAsAScan() throws IOException {
        Path dir = TestHost.open(null);
        Files.createDirectories(dir.resolve("files"));
        try (PDDocument document = new PDDocument()) {
            PDImageXObject picture = LosslessFactory.createFromImage(document, new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB));
            for (int i = 1; i <= 2; i++) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.drawImage(picture, 50, 600);
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 12);
                    content.newLineAtOffset(50, 560);
                    content.showText("Scanned receipt, page " + i + " of 2");
                    content.endText();
                }
            }
            document.save(dir.resolve("files").resolve("captions.pdf").toFile());
        }
        assertTrue(PdfUtil.getPdfBaseInfo("captions.pdf", 5).getBooleanValue("isLikelyScanned"));
    }

    /**
     * KmBillAudit waits five seconds after sending existing records to ingestion.
     */
    @Test
    void sendsExistingRecordsToIngestionAgain() {
        DynamicObject failed = TestHost.save(KM, "number", "BX-2024-0001_1_1900000000301", "status", "C",
                "uploadstatus", "F", "inputcontent_tag", "Contract No: HT-OLD-7\nSupplier: Old Supplier\nAmount: 1.00");
        DynamicObject saved = TestHost.save(KM, "number", "BX-2024-0001_1_1900000000303", "status", "A",
                "inputcontent_tag", "Receipt No: SK-OLD\nPayer: Old Payer");

        DynamicObject pre = preAudit("partial");
        assertEquals("1", pre.getString("status"));
        assertEquals(failed.getLong("id"), row(pre, "contract.pdf").getLong("kmid"));
        assertElements(row(pre, "contract.pdf"), "T001", "{\"contractno\":\"HT-OLD-7\",\"supplier\":\"Old Supplier\",\"amount\":\"1.00\"}");
        assertEquals(saved.getLong("id"), row(pre, "Payment Receipt.txt").getLong("kmid"));
        assertElements(row(pre, "Payment Receipt.txt"), "T003", "{\"receiptno\":\"SK-OLD\",\"payer\":\"Old Payer\"}");
        DynamicObject[] records = BusinessDataServiceHelper.load(KM, "status,uploadstatus", null);
        assertEquals(2, records.length);
        for (DynamicObject record : records) {
            assertEquals("C", record.getString("status"));
            assertEquals("S", record.getString("uploadstatus"));
        }
    }

    /** An OCR plug-in whose task for page 2 throws; other pages are read by BD. */
    public static class LosesPageTwo extends BaiDuOcr {
        @Override
        public MultiScanPdfOrcResponse geMultiScanPdfOrcResult(String filePath, int fileNum) {
            if (fileNum == 2) {
                throw new IllegalStateException("page 2 lost");
            }
            return super.geMultiScanPdfOrcResult(filePath, fileNum);
        }
    }

    private static void ocrUrl(String url) {
        DynamicObject[] configs = BusinessDataServiceHelper.load("fgptas_ocrsys_config", "url", null);
        for (DynamicObject config : configs) {
            config.set("url", url);
        }
        SaveServiceHelper.save(configs);
    }

    private static DynamicObject preAudit(String retryScope) {
        assertTrue(BillAuditHelper.process(new BillAuditHelperParam().entityNumber("er_dailyreimbursebill")
                .entityId(BILL).executePreAudit(true).retryScope(retryScope)).isSuccess());
        ThreadService.awaitQuiet();
        return BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new", new QFilter[]{new QFilter("billid", "=", BILL)});
    }

    private static DynamicObject row(DynamicObject pre, String name) {
        return pre.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> name.equals(e.getString("attachname"))).findFirst().orElseThrow(AssertionError::new);
    }

    private static void assertElements(DynamicObject row, String template, String elements) {
        assertEquals(template, row.getDynamicObject("attachtemplate").getString("number"));
        assertEquals("1", row.getString("auditelementstatus"));
        assertEquals(JSONObject.parseObject(elements), JSONObject.parseObject(row.getString("auditelementresult_tag")));
    }
}

/*
 * Tests of BillAuditHelper.process on the vision-service (CVP) path, on the data set
 * stubs/data/cvp: each attachment classified and its elements mapped back, a bill image fetched
 * over HTTP first, and the rows of a template with no extraction, of a file that fits no template,
 * of a file the classification task fails on, of a mixed file (one row per template), of a bill
 * with no classification synced, and of a workbook made at test time (one row per sheet, a child
 * row per picture), and the refusal of a forbidden file type when a bill image is copied.
 * Each run that submits a task waits the 5 s that CvpBillAudit itself sleeps before polling.
 */
package kd.fi.fgptas.business.audit.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.fgptas.TestHost;
import kd.fi.fgptas.business.audit.AuditElementStatus;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.audit.cvp.CvpSyncHelper;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.fi.fgptas.business.audit.util.CQAttachmentHelper;

/**
 * Each test reopens the cvp data set, so files and records written by one test do not reach
 * another.
 */
class CvpBillAuditTest {

    /**
     * Every attachment added in these tests is linked to this bill through billpk, stored as a
     * string.
     */
    private static final long BILL = 1900000000001L;

    @Test
    void processClassifiesEachAttachmentAndMapsItsElements() throws IOException {
        TestHost.open("cvp");
        // The previous base URL is saved so the finally block can put it back.
        String base = System.getProperty("fgptas.base.url");
        // Port 0 lets the system choose a free port. The socket is closed on leaving the try,
        // before the base URL on that loopback port is used.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("fgptas.base.url", "http://127.0.0.1:" + free.getLocalPort() + "/ierp");
        }
        try {
            DynamicObject image = BusinessDataServiceHelper.loadSingle(1900000000311L, "bos_billimage");
            // The download URL is built from the domain context URL, so it follows the base URL
            // set just above.
            image.set("downloadurl", UrlService.getDomainContextUrl() + "/attachment/download.do?path=cvp/receipt.pdf");
            SaveServiceHelper.save(new DynamicObject[]{image});
            // Classifications must be synced before process. The next test shows that without the
            // sync every row gets CVP_DOC_CLASSIFY_NOT_FOUND.
            CvpSyncHelper.syncCvp(false, null);
            DynamicObjectCollection rows = process();
            // There are two rows: attachment 301 and the bill image IMG-0001.
            assertEquals(2, rows.size());
            DynamicObject invoice = row(rows, "1900000000301");
            assertEquals(AuditElementStatus.SUCCESS.getStatus(), invoice.getString("auditelementstatus"));
            assertEquals(1900000000401L, invoice.getLong("attachtemplate.id"));
            // Both sides are parsed as JSON, so key order does not matter. An empty tamper_result
            // and the nested item list must still match.
            assertEquals(JSONObject.parseObject("{\"invoice_no\":\"INV-2024-001\",\"amount\":\"120.00\",\"tamper_result\":\"\","
                    + "\"items\":[{\"item_name\":\"Paper\",\"item_qty\":\"2\"},{\"item_name\":\"Ink\",\"item_qty\":\"1\"}]}"),
                    JSONObject.parseObject(invoice.getString("auditelementresult_tag")));
            DynamicObject receipt = row(rows, "IMG-0001");
            // "/fgptas/" in the relative path shows the bill image was copied into the attachment
            // file service before classification.
            assertTrue(receipt.getString("relativepath").contains("/fgptas/"), receipt.getString("relativepath"));
            assertEquals(1900000000402L, receipt.getLong("attachtemplate.id"));
            assertEquals(JSONObject.parseObject("{\"payer\":\"ACME Ltd\",\"total\":\"120.00\"}"),
                    JSONObject.parseObject(receipt.getString("auditelementresult_tag")));
        } finally {
            // The property is cleared if it was unset before, so no base URL leaks into later
            // tests.
            if (base == null) {
                System.clearProperty("fgptas.base.url");
            } else {
                System.setProperty("fgptas.base.url", base);
            }
        }
    }

    @Test
    void rowsOfNoClassificationNoExtractionNoTemplateAFailedFileAndAMixedFile() throws IOException {
        Path dir = TestHost.open("cvp");
        // Deleting every bill image (null filter) leaves only attachments to classify.
        DeleteServiceHelper.delete("bos_billimage", null);
        attach(1900000000901L, "note.txt");
        // nothing synced yet: no classification for the bill
        DynamicObjectCollection rows = process();
        // Two rows come back, attachment 301 and note.txt, and both fail with
        // CVP_DOC_CLASSIFY_NOT_FOUND because nothing is synced yet.
        assertEquals(2, rows.size());
        rows.forEach(r -> assertEquals(PreProcessError.CVP_DOC_CLASSIFY_NOT_FOUND.getErrCode(), errorCode(r)));

        CvpSyncHelper.syncCvp(false, null);
        // note.txt is given content and must classify to template 403, while menu.txt fits no
        // template. missing.txt is never written, so classifying it fails. mixed.txt holds two
        // documents and yields two rows.
        Files.write(dir.resolve("files/cvp/note.txt"), "Delivery Note\nReceived by: Li".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("files/cvp/menu.txt"), "Lunch menu".getBytes(StandardCharsets.UTF_8));
        attach(1900000000902L, "menu.txt");
        attach(1900000000903L, "missing.txt");
        Files.write(dir.resolve("files/cvp/mixed.txt"), "Service Invoice\nInvoice No: INV-9\nPayment Receipt\nPayer: Bob"
                .getBytes(StandardCharsets.UTF_8));
        attach(1900000000904L, "mixed.txt");
        rows = process();
        // Six rows: 301, 901, 902, 903, and two for 904.
        assertEquals(6, rows.size());
        DynamicObject note = row(rows, "1900000000901");
        assertEquals(AuditElementStatus.SUCCESS.getStatus(), note.getString("auditelementstatus"));
        assertEquals(1900000000403L, note.getLong("attachtemplate.id"));
        assertEquals(AuditElementStatus.NOT_MATCH_TEMPLATE.getStatus(), row(rows, "1900000000902").getString("auditelementstatus"));
        DynamicObject missing = row(rows, "1900000000903");
        assertEquals(AuditElementStatus.FAILED.getStatus(), missing.getString("auditelementstatus"));
        assertEquals(PreProcessError.CVP_CLASSIFY_FAILED.getErrCode(), errorCode(missing));
        assertEquals(AuditElementStatus.SUCCESS.getStatus(), row(rows, "1900000000301").getString("auditelementstatus"));
        // For mixed.txt, mixseq 0 maps to template 401 with invoice_no INV-9, and mixseq 1 maps to
        // template 402 with payer Bob. The rows are joined in their stored order.
        assertEquals("0:1900000000401:INV-9,1:1900000000402:Bob", rows.stream().filter(r -> "1900000000904".equals(r.getString("uniqueid")))
                .map(r -> r.getInt("mixseq") + ":" + r.getLong("attachtemplate.id") + ":" + JSONObject.parseObject(r.getString("auditelementresult_tag"))
                        .getString(r.getInt("mixseq") == 0 ? "invoice_no" : "payer")).collect(Collectors.joining(",")));
    }

    @Test
    void processGivesARowPerSheetOfAWorkbookAndAChildRowPerPicture() throws IOException {
        Path dir = TestHost.open("cvp");
        DeleteServiceHelper.delete("bos_billimage", null);
        CvpSyncHelper.syncCvp(false, null);
        // This builds a 400×80 grayscale PNG with "Delivery Note" in black on white. The picture
        // row made from it is expected to classify to template 403.
        BufferedImage image = new BufferedImage(400, 80, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 80);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
        g.drawString("Delivery Note", 20, 50);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Both the workbook and the file stream are closed by try-with-resources after the write.
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(dir.resolve("files/cvp/book.xlsx"))) {
            Sheet invoice = book.createSheet("a");
            invoice.createRow(0).createCell(0).setCellValue("Service Invoice");
            invoice.createRow(1).createCell(0).setCellValue("Invoice No:");
            invoice.getRow(1).createCell(1).setCellValue("INV-7");
            Sheet receipt = book.createSheet("b");
            receipt.createRow(0).createCell(0).setCellValue("Payment Receipt");
            receipt.createRow(1).createCell(0).setCellValue("Payer: Carol");
            // The anchor places the picture from column 3, row 3 to column 9, row 8 of sheet b, so
            // the picture belongs to the second sheet.
            receipt.createDrawingPatriarch().createPicture(new XSSFClientAnchor(0, 0, 0, 0, 3, 3, 9, 8),
                    book.addPicture(png.toByteArray(), Workbook.PICTURE_TYPE_PNG));
            book.write(out);
        }
        attach(1900000000905L, "book.xlsx");
        DynamicObjectCollection rows = process();
        // Four rows: invoice.pdf, one per sheet, and one for the picture. In the check below, the
        // first sheet keeps the name book.xlsx with no parent and gets INV-7 from template 401.
        // The second sheet becomes booksheet2.xlsx and gets Carol from template 402. The picture
        // becomes image1sheet2.png, its parent is attachment 905, and it gets template 403. The
        // last field is the value pulled out by the regex, which is empty for the picture.
        assertEquals(4, rows.size());
        // rows after invoice.pdf: name, parent, status, template, invoice_no or payer
        assertEquals("book.xlsx::1:1900000000401:INV-7,booksheet2.xlsx::1:1900000000402:Carol,image1sheet2.png:1900000000905:1:1900000000403:",
                rows.stream().skip(1).map(r -> String.join(":", r.getString("attachname"), r.getString("parentuniqueid"),
                        r.getString("auditelementstatus"), String.valueOf(r.getLong("attachtemplate.id")),
                        r.getString("auditelementresult_tag").replaceAll(".*\"(invoice_no|payer)\":\"([^\"]*).*", "$2")))
                .collect(Collectors.joining(",")));
    }

    /**
     * A bill image is copied into the attachment file service before classification; a type the
     * file service forbids is refused whatever the case of its extension.
     */
    @Test
    void copyRefusesAForbiddenTypeWrittenInCapitals() {
        TestHost.open("cvp");
        // The content is a single byte, and only the upper-case extension is varied.
        assertThrows(KDBizException.class, () -> CQAttachmentHelper.uploadAttachmentFile("setup.EXE",
                CQAttachmentHelper.getKnlFileUploadPath("setup.EXE"), new ByteArrayInputStream(new byte[]{1})));
    }

    private static void attach(long id, String name) {
        // The url cvp/<name> resolves to the files the tests write under files/cvp. The type is
        // always "txt", even for the workbook.
        TestHost.save("bos_attachment", "id", id, "formid", "demo_cvpbill", "billpk", String.valueOf(BILL),
                "attachkey", "attachmentpanel", "name", name, "url", "cvp/" + name, "type", "txt");
    }

    private static DynamicObjectCollection process() {
        // The helper runs the pre-audit, waits for background work, and then reads the entry rows
        // of the bill's pre-process record.
        BillAuditHelper.process(new BillAuditHelperParam().entityNumber("demo_cvpbill").entityId(BILL).executePreAudit(true));
        ThreadService.awaitQuiet();
        return BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new", new QFilter[]{new QFilter("billid", "=", BILL)})
                .getDynamicObjectCollection("entryentity");
    }

    private static DynamicObject row(DynamicObjectCollection rows, String uniqueId) {
        // orElseThrow turns a missing row into a test failure instead of a null.
        return rows.stream().filter(r -> uniqueId.equals(r.getString("uniqueid"))).findFirst().orElseThrow(AssertionError::new);
    }

    private static String errorCode(DynamicObject row) {
        // On failed rows, the error code is read from the JSON stored in the element result tag.
        return JSONObject.parseObject(row.getString("auditelementresult_tag")).getString("errorCode");
    }
}

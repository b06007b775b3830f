/*
 * Tests of BaiDuOcr, got through OcrInstanceFactory from its fgptas_ocrsys_config row BD, against
 * the OCR stand-in server: text of a picture with the seal step (SealHelper with BaiDuSealParser)
 * after the refresh of a stale cached token, a stale token refreshed on each seal call, the seals of
 * a third vendor, and a wrong client secret.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.ocr.OcrStandInServer;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.TestHost;
import kd.fi.fgptas.business.audit.helper.OcrInstanceFactory;
import kd.fi.fgptas.business.audit.seal.SealHelper;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentSource;
import kd.sdk.fi.fgptas.extpoint.attachment.IOcr4Picture;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.SealInfo;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResponse;
import kd.sdk.fi.fgptas.extpoint.attachment.SealOcrResult;

class BaiDuOcrTest {

    private static OcrStandInServer server;
    private static DynamicObject config;
    private static IOcr4Picture ocr;

    @BeforeAll
    static void start() throws IOException {
        // The server is started with bdid and bdsecret as the client id and secret it expects, and
        // the wrong-secret test relies on any other secret being rejected.
        Properties settings = new Properties();
        settings.setProperty("bd.clientid", "bdid");
        settings.setProperty("bd.clientsecret", "bdsecret");
        server = OcrStandInServer.start(0, settings);
        Path dir = TestHost.open(null);
        config = TestHost.save("fgptas_ocrsys_config", "number", "BD", "url", "http://127.0.0.1:" + server.port(),
                "clientid", "bdid", "clientsecret", "bdsecret", "plugin", "kd.fi.fgptas.business.audit.strategy.impl.BaiDuOcr");
        ocr = OcrInstanceFactory.getOrCreateOcrInstance(new HashMap<>(), config.getLong("id"));
        draw(dir, "text.png", "HELLO FROM THE OCR TEST", "ACME Corp Seal");
        // The token is removed here so the first test does not find one already cached.
        AppCache.get("fgptas").remove("baidu_access_token");
    }

    @AfterAll
    static void stop() {
        server.stop();
        AppCache.get("fgptas").remove("baidu_access_token");
    }

    @Test
    void staleTokenIsRefreshedAndTextComesBack() {
        // The cache is seeded with a token the server rejects. The plug-in has to fetch a new one
        // and repeat the request, and the assertNotEquals below checks that the cache now holds
        // the new token.
        AppCache.get("fgptas").put("baidu_access_token", "24.stale");
        OcrResponse response = ocr.getOcrResult("text.png", "png", AttachmentSource.ATTACHMENT, null);
        assertTrue(response.isSuccess(), response.getErrMsg());
        assertNotEquals("24.stale", AppCache.get("fgptas").get("baidu_access_token", String.class));
        JSONObject result = response.getData().getOcrResultList().get(0).getResult();
        assertTrue(result.getBooleanValue("isGeneralResult"));
        // BD returns its text line by line in words_result, so entry 0 holds the first drawn line.
        assertEquals("HELLO FROM THE OCR TEST",
                result.getJSONObject("ocrDetail").getJSONArray("words_result").getJSONObject(0).getString("words"));
        assertEquals("ACME Corp Seal", seals(config, result, "text.png", 1900000000102L).getJSONObject(0).getString("seal"));
    }

    @Test
    void wrongSecretFailsWithTokenError() {
        // With no cached token, the call has to fetch one using the wrong secret, and it fails at
        // that step with invalid_client.
        AppCache.get("fgptas").remove("baidu_access_token");
        config.set("clientsecret", "wrong");
        SaveServiceHelper.save(new DynamicObject[]{config});
        try {
            OcrResponse response = ocr.getOcrResult("text.png", "png", AttachmentSource.ATTACHMENT, null);
            assertFalse(response.isSuccess());
            assertEquals("10006", response.getErrCode());
            assertTrue(response.getErrMsg().contains("invalid_client"), response.getErrMsg());
        } finally {
            // The secret is restored in finally, so a failed assertion still leaves bdsecret in
            // place for later tests.
            config.set("clientsecret", "bdsecret");
            SaveServiceHelper.save(new DynamicObject[]{config});
        }
    }

    @Test
    void eachSealCallRefreshesAStaleTokenOnce() {
        // There are two separate seal calls, and each one starts again from a stale token, so each
        // call has to recover on its own. Each call uses its own bill id, because seals saves a
        // template and a record for every id.
        for (long billId : new long[]{1900000000103L, 1900000000104L}) {
            AppCache.get("fgptas").put("baidu_access_token", "24.stale");
            assertEquals("ACME Corp Seal", seals(config, JSONObject.parseObject("{\"isGeneralResult\":true}"), "text.png", billId)
                    .getJSONObject(0).getString("seal"));
        }
    }

    /**
     * A third OCR vendor that reads both content and seals hands its seals back already
     * structured.
     */
    @Test
    void sealsOfAThirdVendorAreTakenAsTheyCome() {
        // This configuration row has no url or secrets, which is enough here because
        // ThirdVendorOcr answers without making any request.
        DynamicObject other = TestHost.save("fgptas_ocrsys_config", "number", "XX", "plugin", ThirdVendorOcr.class.getName());
        // The expected seal name comes from the plug-in, built from the file argument: "Seal of "
        // + "text.png".
        assertEquals("Seal of text.png", seals(other, new JSONObject(), "text.png", 1900000000105L).getJSONObject(0).getString("seal"));
    }

    /** A third vendor's plug-in: one seal named after the file. */
    public static class ThirdVendorOcr extends BaiDuOcr {
        @Override
        public SealOcrResponse getSealOcrResult(String fileUrl, String fileType, int prePageNum, int lastPageNum) {
            SealInfo seal = new SealInfo();
            // The text set with setMajor is what comes back as the seal field of the entry's
            // sealentry item.
            seal.setMajor("Seal of " + fileUrl);
            SealOcrResult result = new SealOcrResult();
            result.setSuccess(true);
            result.setSealInfoList(Collections.singletonList(seal));
            SealOcrResponse response = new SealOcrResponse(true, null, null);
            response.setSealOcrResultList(Collections.singletonList(result));
            // The response is tagged with XX, the same number as the configuration row that names
            // this plug-in.
            response.setOcrSysNo("XX");
            return response;
        }
    }

    /**
     * Runs the seal step (seals by ocrSys) on a pre-audit record whose one entry holds ocrResult of
     * ocrSys (none when null) for file, and returns the seals it appended to the entry's audit
     * elements.
     */
    static JSONArray seals(DynamicObject ocrSys, JSONObject ocrResult, String file, long billId) {
        // Each call saves a new template numbered T plus billId; for example, 1900000000105 gives
        // T1900000000105. Callers therefore pass a different billId each time to keep template
        // numbers apart.
        DynamicObject template = TestHost.save("fgptas_attachtemplate", "number", "T" + billId, "issealocr", true,
                "sealocrsys", ocrSys, "pageoptions", "1");
        DynamicObject record = TestHost.save("fgptas_modal_pre_new", "billid", billId);
        DynamicObject entry = record.getDynamicObjectCollection("entryentity").addNew();
        // The array holds field-name and value pairs, which the loop below sets two at a time. A
        // null ocrResult is stored as an empty string, which is the no-content-result case.
        Object[] values = {"auditelementstatus", "1", "source", "1", "uniqueid", file, "relativepath", file,
                "attachname", file, "ocrsys", ocrSys, "attachtemplate", template,
                "ocrresult_tag", ocrResult == null ? "" : ocrResult.toJSONString(), "auditelementresult_tag", "{}"};
        for (int i = 0; i < values.length; i += 2) {
            entry.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        // The attachment map repeats the entry's source 1 and uses the file name as both attPkId
        // and url, matching the entry's uniqueid and relativepath.
        Map<String, Object> attach = new HashMap<>();
        attach.put("source", "1");
        attach.put("attPkId", file);
        attach.put("url", file);
        DynamicObject saved = SealHelper.handleSealOcr(record, Collections.singletonList(attach))
                .getDynamicObjectCollection("entryentity").get(0);
        // sealocrstatus must be 1; if it is not, the sealresult_tag text becomes the assertion
        // message.
        assertEquals("1", saved.getString("sealocrstatus"), saved.getString("sealresult_tag"));
        // The seals are appended under sealentry in the entry's audit elements, which start as {}
        // above.
        return JSONObject.parseObject(saved.getString("auditelementresult_tag")).getJSONArray("sealentry");
    }

    /** Draws the lines in black on white into &lt;data dir&gt;/files/&lt;name&gt; as a PNG. */
    static void draw(Path dir, String name, String... lines) throws IOException {
        // The height is 40 plus 40 per line; for two lines that is 120 pixels, so the baselines at
        // 45 and 85 both fit inside the image.
        BufferedImage image = new BufferedImage(600, 40 + 40 * lines.length, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 24));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 20, 45 + 40 * i);
        }
        // The files directory is created first because ImageIO.write cannot write into a directory
        // that does not exist.
        Files.createDirectories(dir.resolve("files"));
        ImageIO.write(image, "png", dir.resolve("files").resolve(name).toFile());
    }
}

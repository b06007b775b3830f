/*
 * Tests of AliOcr, got through OcrInstanceFactory from its fgptas_ocrsys_config row AL, against
 * the OCR stand-in server: text of a picture with the seal step (SealHelper with AliSealParser), the
 * seals of an entry without a content result, and a request signed with a wrong secret.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ocr.OcrStandInServer;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.TestHost;
import kd.fi.fgptas.business.audit.helper.OcrInstanceFactory;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentSource;
import kd.sdk.fi.fgptas.extpoint.attachment.IOcr4Picture;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResponse;

class AliOcrTest {

    private static OcrStandInServer server;
    private static DynamicObject config;
    private static IOcr4Picture ocr;

    @BeforeAll
    static void start() throws IOException {
        Properties settings = new Properties();
        settings.setProperty("al.clientid", "alid");
        settings.setProperty("al.clientsecret", "alsecret");
        server = OcrStandInServer.start(0, settings);
        Path dir = TestHost.open(null);
        // The URL reads the port back from server.port(), so the test works with whatever port the
        // server was started on.
        config = TestHost.save("fgptas_ocrsys_config", "number", "AL", "url", "http://127.0.0.1:" + server.port(),
                "clientid", "alid", "clientsecret", "alsecret", "plugin", "kd.fi.fgptas.business.audit.strategy.impl.AliOcr");
        // The instance is built once from the saved row's id and then kept for all three tests.
        ocr = OcrInstanceFactory.getOrCreateOcrInstance(new HashMap<>(), config.getLong("id"));
        // The drawing helper is shared with BaiDuOcrTest, so both vendors read the same two-line
        // picture. Its second line is the text the seal step later reports as the seal.
        BaiDuOcrTest.draw(dir, "text.png", "HELLO FROM THE OCR TEST", "ACME Corp Seal");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void textPictureGivesItsTextAndSeal() {
        OcrResponse response = ocr.getOcrResult("text.png", "png", AttachmentSource.ATTACHMENT, null);
        assertTrue(response.isSuccess(), response.getErrMsg());
        JSONObject result = response.getData().getOcrResultList().get(0).getResult();
        assertTrue(result.getBooleanValue("isGeneralResult"));
        // AL returns the picture's whole text as one Content string, with the two drawn lines
        // joined by a newline. BD instead returns its text as separate words_result entries.
        assertEquals("HELLO FROM THE OCR TEST\nACME Corp Seal",
                result.getJSONObject("ocrDetail").getJSONObject("Data").getString("Content"));
        // Passing the content result lets the seal step take its stamp data from it. The test in
        // the next method covers the case where there is no content result.
        assertEquals("ACME Corp Seal",
                BaiDuOcrTest.seals(config, result, "text.png", 1900000000202L).getJSONObject(0).getString("seal"));
    }

    /**
     * Without a stored content result there is no stamp data to reuse, so the seals are asked
     * of AL.
     */
    @Test
    void sealsOfAnEntryWithoutContentResultAreAskedOfAl() {
        assertEquals("ACME Corp Seal", BaiDuOcrTest.seals(config, null, "text.png", 1900000000203L).getJSONObject(0).getString("seal"));
    }

    @Test
    void wrongSecretFailsWithSignatureError() {
        // The changed secret is saved, so the stored configuration holds the wrong value while the
        // call runs.
        config.set("clientsecret", "wrong");
        SaveServiceHelper.save(new DynamicObject[]{config});
        try {
            OcrResponse response = ocr.getOcrResult("text.png", "png", AttachmentSource.ATTACHMENT, null);
            assertFalse(response.isSuccess());
            assertEquals("10005", response.getErrCode());
            assertTrue(response.getErrMsg().contains("SignatureDoesNotMatch"), response.getErrMsg());
        } finally {
            // The secret is restored in finally, so a failed assertion still leaves alsecret in
            // place for the other tests.
            config.set("clientsecret", "alsecret");
            SaveServiceHelper.save(new DynamicObject[]{config});
        }
    }
}

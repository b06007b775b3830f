/*
 * Tests of PicturePreprocess on the picture data set: a picture's OCR result is matched to an
 * attachment template by the rule matcher first and by the model otherwise, and a disabled or
 * unlinked template gives no template.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.TestHost;
import kd.fi.fgptas.business.audit.PreProcessError;
import kd.sdk.fi.fgptas.extpoint.attachment.LLMParticipateStatus;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrData;
import kd.sdk.fi.fgptas.extpoint.attachment.OcrResult;
import kd.sdk.fi.fgptas.extpoint.attachment.PreProcessResult;

/**
 * Runs PicturePreprocess.processPicture on the "picture" data set, which is opened before each
 * test, against OCR data that is built around one successful OCR result from system "BD". The
 * first test sets a typed result (isGeneralResult false) against a words-only general result. The
 * second edits template 900001 in the store: it first links it to BILL only and then disables it.
 * It checks each failure through assertNoTemplate.
 */
class PicturePreprocessTest {

    /**
     * The bill type passed to every call; the second test links template 900001 to this bill
     * alone.
     */
    private static final String BILL = "er_expensebill";

    @BeforeEach
    void open() {
        TestHost.open("picture");
    }

    @Test
    void matchesByRuleFirstElseByModel() {
        // A typed VAT result hits a rule, so the model only extracts audit elements and no
        // template request id is set.
        PreProcessResult byRule = new PicturePreprocess().processPicture(vatInvoice(), BILL);
        assertEquals(900001L, byRule.getAttachTemplateId());
        assertEquals(LLMParticipateStatus.EXTRACT_AUDIT_ELEMENT, byRule.getLlmParticipateStatus());
        assertEquals("", byRule.getTemplateRequestId());
        // The "12345" read back here is the "Invoice No" word given in vatInvoice.
        assertEquals("12345", JSONObject.parseObject(byRule.getAuditElementParseResponse().getData()).getString("invoiceno"));

        // Only plain word lines and no typed fields, so no rule hits and the model picks template
        // 1900000000202.
        JSONObject text = JSONObject.parseObject("{\"isGeneralResult\":true,\"ocrDetail\":{\"words_result\":"
                + "[{\"words\":\"Hotel Receipt\"},{\"words\":\"Guest: Jane Doe\"}]}}");
        PreProcessResult byModel = new PicturePreprocess().processPicture(ocrData(text), BILL);
        assertEquals(1900000000202L, byModel.getAttachTemplateId());
        assertEquals(LLMParticipateStatus.ALL, byModel.getLlmParticipateStatus());
        assertEquals("Jane Doe", JSONObject.parseObject(byModel.getAuditElementParseResponse().getData()).getString("guest"));
    }

    @Test
    void disabledOrUnlinkedTemplateGivesNoTemplate() {
        DynamicObject vat = BusinessDataServiceHelper.loadSingle(900001L, "fgptas_attachtemplate");
        // Adding BILL as the only linked bill leaves er_tripbill unlinked for the next call.
        vat.getDynamicObjectCollection("linkbill").addNew().set("fbasedataid", BILL);
        SaveServiceHelper.save(new DynamicObject[]{vat});
        // A rule hit linked to other bills is not handed to the model.
        assertNoTemplate(new PicturePreprocess().processPicture(vatInvoice(), "er_tripbill"),
                PreProcessError.LINK_BILL_MISS, LLMParticipateStatus.NONE);

        // The link to BILL is still saved, so this call passes the link check and fails on the
        // disabled template, after matching but before extraction.
        vat.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{vat});
        assertNoTemplate(new PicturePreprocess().processPicture(vatInvoice(), BILL),
                PreProcessError.ATTACH_TEMPLATE_DISABLED, LLMParticipateStatus.MATCH_TEMPLATE);
    }

    /**
     * Every no-template outcome leaves the id null and gives a failed parse response carrying the
     * error's code.
     */
    private static void assertNoTemplate(PreProcessResult result, PreProcessError error, LLMParticipateStatus llm) {
        assertNull(result.getAttachTemplateId());
        assertFalse(result.getAuditElementParseResponse().isSuccess());
        assertEquals(error.getErrCode(), result.getAuditElementParseResponse().getErrCode());
        assertEquals(llm, result.getLlmParticipateStatus());
    }

    /** A BD multiple-invoice item typed as a VAT invoice. */
    private static OcrData vatInvoice() {
        return ocrData(JSONObject.parseObject("{\"isGeneralResult\":false,\"ocrDetail\":{\"type\":\"vat_invoice\","
                + "\"result\":{\"Invoice No\":[{\"word\":\"12345\"}]}}}"));
    }

    private static OcrData ocrData(JSONObject result) {
        // Each helper result is one OcrResult marked as a success, so only the matching step
        // decides the outcome.
        OcrData ocrData = new OcrData();
        ocrData.setOcrSysNo("BD");
        ocrData.setOcrResultList(Collections.singletonList(new OcrResult(true, result)));
        return ocrData;
    }
}

/*
 * Tests of the bill-audit repair queue (RetryOrmHelper.insert and query) on the data set
 * stubs/data/billaudit: classification by run, OCR and risk status, and the priority each
 * queued bill carries and gains when it is handed out.
 */
package kd.fi.fgptas.business.audit.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fgptas.TestHost;

class RetryOrmHelperRepairTest {

    private static final String QUEUE = "fgptas_billaudit_re";

    @BeforeEach
    void open() {
        TestHost.open("billaudit");
    }

    @Test
    void queuesByRunOcrAndRiskStatus() {
        // running: queued without priority; a second insert leaves the row alone
        assertTrue(RetryOrmHelper.insert(billAudit(1900000000301L)));
        assertFalse(RetryOrmHelper.insert(billAudit(1900000000301L)));
        assertQueued(1900000000301L, 0, "I");
        // already queued (failed, priority 2)
        assertFalse(RetryOrmHelper.insert(billAudit(1900000000302L)));
        assertQueued(1900000000302L, 2, "F");
        // succeeded with a risk row still loading
        assertTrue(RetryOrmHelper.insert(billAudit(1900000000303L)));
        assertQueued(1900000000303L, 1, "");
        // all done: needs no repair
        assertTrue(RetryOrmHelper.insert(billAudit(1900000000304L)));
        assertNull(row(1900000000304L));

        // an OCR failure caused by a missing attachment needs no repair, any other one does
        DynamicObject noAttachment = TestHost.save("fgptas_billaudit", "billno", "X1", "runtimestatus", "S",
                "ocr_status", "F", "ocr_error", "10020 附件不存在。");
        DynamicObject ocrFailed = TestHost.save("fgptas_billaudit", "billno", "X2", "runtimestatus", "S",
                "ocr_status", "F", "ocr_error", "timeout");
        assertTrue(RetryOrmHelper.insert(noAttachment));
        assertNull(row((Long) noAttachment.getPkValue()));
        assertTrue(RetryOrmHelper.insert(ocrFailed));
        assertQueued((Long) ocrFailed.getPkValue(), 1, "F");
    }

    @Test
    void handsOutTheLowestPrioritiesAndBumpsThem() {
        RetryOrmHelper.insert(billAudit(1900000000301L));
        RetryOrmHelper.insert(billAudit(1900000000303L));
        Map<String, Object> params = new HashMap<>();
        params.put("top", 1);
        assertEquals(new HashSet<>(Arrays.asList(1900000000301L)), RetryOrmHelper.query(params));
        assertQueued(1900000000301L, 1, "I");

        params.put("top", 10);
        params.put("maxPriority", 1);
        assertEquals(new HashSet<>(Arrays.asList(1900000000301L, 1900000000303L)), RetryOrmHelper.query(params));
        assertQueued(1900000000301L, 2, "I");
        assertQueued(1900000000303L, 2, "");
        assertQueued(1900000000302L, 2, "F");
        assertTrue(RetryOrmHelper.query(params).isEmpty());
    }

    private static DynamicObject billAudit(long pk) {
        return BusinessDataServiceHelper.loadSingle(pk, "fgptas_billaudit");
    }

    private static DynamicObject row(long billAuditPk) {
        return BusinessDataServiceHelper.loadSingle(QUEUE, new QFilter[]{new QFilter("billaudit_pk", "=", billAuditPk)});
    }

    private static void assertQueued(long billAuditPk, int priority, String status) {
        DynamicObject row = row(billAuditPk);
        assertEquals(priority, row.getInt("priority"));
        assertEquals(status, row.getString("billaudit_status"));
    }
}

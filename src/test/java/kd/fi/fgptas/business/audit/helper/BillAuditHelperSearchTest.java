/*
 * Tests of the bill-audit lookup and risk state (BillAuditHelper.searchBillAudit, enableRisk,
 * riskStatus, riskRunning) on the data set stubs/data/billaudit: two audit configs bound to two
 * bill entities and bill-audit records that are running, successful with risk still loading
 * (after an OCR failure caused by a missing attachment) and successful with risk done.
 */
package kd.fi.fgptas.business.audit.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fgptas.TestHost;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;

class BillAuditHelperSearchTest {

    private static final String BILL = "kdtest_fgptas_test_bill";
    private static final long OTHER_CONFIG = 1900000000011L;
    private static final long TEST_CONFIG = 1900000000012L;

    @BeforeEach
    void open() {
        TestHost.open("billaudit");
    }

    @Test
    void findsTheRecordOfTheConfigBoundToTheBill() {
        BillAuditHelperParam param = new BillAuditHelperParam().entityNumber(BILL).entityId(1900000000101L)
                .configIds(Arrays.asList(OTHER_CONFIG, TEST_CONFIG));
        assertEquals(1900000000301L, BillAuditHelper.searchBillAudit(param).getPkValue());
        // the two-argument form searches every config
        assertEquals(1900000000301L, BillAuditHelper.searchBillAudit(BILL, 1900000000101L).getPkValue());
        // load mode takes the first id as it is: the other bill's config has no record for this bill
        assertNull(BillAuditHelper.searchBillAudit(param.mode(BillAuditHelperParam.MODE_LOAD)));
        assertEquals(1900000000301L, BillAuditHelper.searchBillAudit(param.configIds(Arrays.asList(TEST_CONFIG, OTHER_CONFIG))).getPkValue());
    }

    @Test
    void riskRunsOnlyAfterAFinishedAuditWhileARiskRowIsBlank() {
        DynamicObject running = search(1900000000101L);
        DynamicObject loading = search(1900000000103L);
        DynamicObject done = search(1900000000104L);

        assertFalse(BillAuditHelper.enableRisk(running) || BillAuditHelper.riskRunning(running));
        // succeeded, and OCR failed only for want of an attachment: finished, one risk row still blank
        assertTrue(BillAuditHelper.enableRisk(loading));
        assertNull(BillAuditHelper.riskStatus(loading));
        assertTrue(BillAuditHelper.riskRunning(loading));
        assertEquals(Boolean.TRUE, BillAuditHelper.riskStatus(done));
        assertFalse(BillAuditHelper.riskRunning(done));

        done.getDynamicObjectCollection("riskentry").get(1).set("riskstatus", "false");
        assertEquals(Boolean.FALSE, BillAuditHelper.riskStatus(done));
    }

    private static DynamicObject search(long billId) {
        return BillAuditHelper.searchBillAudit(new BillAuditHelperParam().entityNumber(BILL).entityId(billId)
                .configIds(Arrays.asList(TEST_CONFIG)));
    }
}

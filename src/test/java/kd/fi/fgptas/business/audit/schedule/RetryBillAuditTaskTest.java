/*
 * Tests of the scheduled pre-audit retry (RetryBillAuditTask) on the tasks data set: manual
 * records first, a successful replay drops its record, a failed one is counted up to the ceiling
 * of the scheduler's task parameter, and an image-ready request turned away during a run marks
 * the record for refetching, which keeps it and (at the ceiling) tells the schemas to back stop.
 */
package kd.fi.fgptas.business.audit.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.host.service.IDISchemaService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.PreAuditHook;
import kd.fi.fgptas.TestHost;
import kd.fi.fgptas.business.audit.BillAuditResult;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.helper.RetryOrmHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.fi.fgptas.business.enums.PreAuditScene;

class RetryBillAuditTaskTest {

    private static final Map<String, Object> PARAMS = Collections.singletonMap("maxPriority", "3");

    @Test
    void replaysManualFirstDropsSuccessAndCountsFailure() {
        TestHost.open("tasks");
        assertEquals(1900000000202L, RetryOrmHelper.getRetryList(PARAMS).get(0).getLong("id"));
        run();
        assertNull(retry(1900000000201L));
        assertEquals(3, retry(1900000000202L).getInt("retrytimes"));
        assertEquals(5, retry(1900000000203L).getInt("retrytimes"));
    }

    @Test
    void imageReadyTurnedAwayMarksRefetchAndReachesCeiling() {
        AtomicReference<BillAuditResult> turnedAway = new AtomicReference<>();
        PreAuditHook.register(TestHost.open("tasks"), billPk -> {
            if (billPk.equals(1900000000101L)) {
                turnedAway.set(BillAuditHelper.process(new BillAuditHelperParam().entityNumber("er_expensebill")
                        .entityId(billPk).executePreAudit(true).scene(PreAuditScene.IMAGE_READY.getScene())));
            }
        });
        DynamicObject record = retry(1900000000201L);
        record.set("retrytimes", 2);
        SaveServiceHelper.save(new DynamicObject[]{record});
        IDISchemaService.calls().clear();
        run();
        assertFalse(turnedAway.get().isSuccess());
        record = retry(1900000000201L);
        assertEquals("1", record.getString("needrefetchimage"));
        assertEquals(3, record.getInt("retrytimes"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) IDISchemaService.calls().get(0).get("ext")).get("backstop"));
    }

    private static void run() {
        new RetryBillAuditTask().execute(RequestContext.get(), PARAMS);
        ThreadService.awaitQuiet();
    }

    private static DynamicObject retry(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "fgptas_audit_retry_new");
    }
}

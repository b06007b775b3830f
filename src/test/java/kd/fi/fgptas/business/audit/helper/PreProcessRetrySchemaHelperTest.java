/*
 * Tests of the retry schemas on the tasks data set: schemas saved on page open and by a
 * pre-audit's scene are dispatched after a successful pre-audit with the ext parameters of their
 * scene (the new path), a request without saved schemas runs its own (the old path), an unknown
 * scene gets the SSC task key, and a manual retry shows the record in progress without counting
 * an attempt.
 */
package kd.fi.fgptas.business.audit.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.host.service.IDISchemaService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.PreAuditHook;
import kd.fi.fgptas.TestHost;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.fi.fgptas.business.enums.PreAuditScene;

class PreProcessRetrySchemaHelperTest {

    /**
     * Bill id under which every retry schema in the first two tests is saved and read back through
     * getRetrySchema.
     */
    private static final long BILL = 1900000000101L;

    @Test
    void dispatchesSavedSchemasByScene() {
        TestHost.open("tasks");
        // Two schemas are saved for one workflow task in one scene before the pre-audit runs. Of
        // these two, only S2 shows up among the dispatched calls asserted below.
        PreProcessRetrySchemaHelper.setRetrySchema("WF-1", "IDIAutoSmartApprove", BILL, "S2");
        PreProcessRetrySchemaHelper.setRetrySchema("WF-1", "IDIAutoSmartApprove", BILL, "S9");
        // param() already turns on executePreAudit and executeSchema. This run adds the isomerism
        // scene, its task and bill ids, and its own schema S3. After it, three schemas are stored
        // for the bill.
        preAudit(param().scene(PreAuditScene.ISOMERISM.getScene()).isomerismTaskId("ISO-1").isomerismBillId("EXT-9")
                .schemaNumbers(Collections.singletonList("S3")));
        assertEquals(3, PreProcessRetrySchemaHelper.getRetrySchema(BILL).length);
        // Expected calls are built from the shared ext() base plus the keys of each scene. The
        // list is compared in order: SSC, then workflow, then isomerism. The comparison also
        // requires exactly three calls.
        Map<String, Object> ssc = ext("IDI-S01");
        ssc.put("autoApprovalType", "ssc");
        ssc.put("isSSCTask", true);
        ssc.put("sscSpecialTaskId", "SSC-0001");
        Map<String, Object> workflow = ext("S2");
        workflow.put("autoApprovalType", "workflow");
        workflow.put("workFlowTaskId", "WF-1");
        Map<String, Object> isomerism = ext("S3");
        isomerism.put("isomerismTaskId", "ISO-1");
        isomerism.put("isomerismBillId", "EXT-9");
        assertEquals(Arrays.asList(ssc, workflow, isomerism), calls());

        // With executeAfterPreAuditSuccess off, the S5 call carries only the base ext parameters.
        // The stored count stays at 3, so this run saves no schema.
        preAudit(param().scene("SSCApprove").taskId("SSC-2").executeAfterPreAuditSuccess(false)
                .schemaNumbers(Collections.singletonList("S5")));
        // preAudit cleared the recorded calls, so index 3 is the fourth call of this second run
        // alone.
        assertEquals(ext("S5"), calls().get(3));
        assertEquals(3, PreProcessRetrySchemaHelper.getRetrySchema(BILL).length);
    }

    @Test
    void unknownSceneGetsSscTaskKey() {
        TestHost.open("tasks");
        // The saved scene is not among the known ones. The expected call below carries the task id
        // MOB-1 under the SSC key sscSpecialTaskId.
        PreProcessRetrySchemaHelper.setRetrySchema("MOB-1", "mobileApprove", BILL, "S4");
        preAudit(param());
        Map<String, Object> mobile = ext("S4");
        mobile.put("sscSpecialTaskId", "MOB-1");
        assertEquals(mobile, calls().get(1));
    }

    @Test
    void manualRetryShowsRecordInProgressWithoutCounting() {
        long bill = 1900000000102L;
        AtomicReference<String> during = new AtomicReference<>();
        // The hook reads the pre-process record's status at the moment it is called, while process
        // is running. That lets the test see the status during the pre-audit, not after it.
        PreAuditHook.register(TestHost.open("tasks"), pk -> during.set(QueryServiceHelper.queryOne("fgptas_modal_pre_new",
                "status", new QFilter[]{new QFilter("billid", "=", bill)}).getString("status")));
        // The record starts at status "2"; during the manual retry it must read "3".
        TestHost.save("fgptas_modal_pre_new", "billid", bill, "billno", "EXP-102", "status", "2");
        preAudit(new BillAuditHelperParam().entityNumber("er_expensebill").entityId(bill).executePreAudit(true).manualRetry(true));
        assertEquals("3", during.get());
        // Retry record 202 must stay at two attempts, because a manual retry is not counted.
        assertEquals(2, BusinessDataServiceHelper.loadSingle(1900000000202L, "fgptas_audit_retry_new").getInt("retrytimes"));
    }

    private static BillAuditHelperParam param() {
        return new BillAuditHelperParam().entityNumber("er_expensebill").entityId(BILL).executePreAudit(true).executeSchema(true);
    }

    /**
     * Clearing first makes each run's calls start at index 0. The wait after process lets
     * dispatched work finish before the test asserts.
     */
    private static void preAudit(BillAuditHelperParam param) {
        IDISchemaService.calls().clear();
        BillAuditHelper.process(param);
        ThreadService.awaitQuiet();
    }

    /** The schemas and ext parameters of each insight call, in order. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> calls() {
        // Each ext map is copied before schemaNumbers is added under "schemas". One equals check
        // then covers both parts without changing the recorded call. For example, ext
        // {isApproval=true} with schemaNumbers [S5] becomes {isApproval=true, schemas=[S5]}.
        List<Map<String, Object>> calls = new ArrayList<>();
        for (Map<String, Object> call : IDISchemaService.calls()) {
            Map<String, Object> ext = new HashMap<>((Map<String, Object>) call.get("ext"));
            ext.put("schemas", call.get("schemaNumbers"));
            calls.add(ext);
        }
        return calls;
    }

    /** The ext parameters every scene gets, with the schemas run. */
    private static Map<String, Object> ext(String schema) {
        // The scene-specific keys are added by each test on top of this base.
        Map<String, Object> ext = new HashMap<>();
        ext.put("needAiAttachment", true);
        ext.put("isApproval", true);
        ext.put("schemas", Collections.singletonList(schema));
        return ext;
    }
}

/*
 * Tests of the pre-audit filter (AttachFilterHelper) on the tasks data set: the rule of
 * er_expensebill (amount below 5000) lets one bill's pre-audit run and stops the other's, the
 * extension service named for er_loanbill decides for its bills, and a rule that does not parse
 * lets the bill through.
 */
package kd.fi.fgptas.business.audit.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.TestHost;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.sdk.fi.fgptas.extpoint.attachment.IAttachFilterExtService;

class AttachFilterHelperTest {

    @Test
    void ruleLetsOneBillThroughAndStopsAnother() {
        // The tasks data set holds filter 1900000000701, used here for er_expensebill, and
        // 1900000000702, used for er_loanbill.
        TestHost.open("tasks");
        for (long bill : new long[]{1900000000101L, 1900000000102L}) {
            // Both bills take the same scene, task and schema S1 with pre-audit on, so only the
            // filter decides which one gets a pre-process record.
            BillAuditHelper.process(param("er_expensebill", bill).scene("SSCApprove").taskId("SSC-9").executeSchema(true)
                    .schemaNumbers(Collections.singletonList("S1")));
        }
        // The pre-audit runs on background threads; the records are checked only after they
        // finish.
        ThreadService.awaitQuiet();
        assertTrue(preAudited(1900000000101L));
        assertFalse(preAudited(1900000000102L));
    }

    @Test
    void extensionServiceDecides() {
        TestHost.open("tasks");
        // With filter 702 as loaded, bill 151 passes.
        assertTrue(AttachFilterHelper.shouldExecutePreAudit(param("er_loanbill", 1900000000151L)));
        // Naming Refuse in extsvcname makes the helper ask that class, which answers false.
        setFilter(1900000000702L, "extsvcname", Refuse.class.getName());
        assertFalse(AttachFilterHelper.shouldExecutePreAudit(param("er_loanbill", 1900000000151L)));
    }

    @Test
    void unparsableRuleLetsBillThrough() {
        TestHost.open("tasks");
        // The rule JSON is cut off mid-object; bill 102, which the rule stops in the first test,
        // now passes.
        setFilter(1900000000701L, "filterjson_tag", "{\"rows\":[{\"fieldName\":");
        assertTrue(AttachFilterHelper.shouldExecutePreAudit(param("er_expensebill", 1900000000102L)));
    }

    private static BillAuditHelperParam param(String entity, long bill) {
        // Only entity, id and executePreAudit are set; shouldExecutePreAudit is called directly,
        // without scene or task.
        return new BillAuditHelperParam().entityNumber(entity).entityId(bill).executePreAudit(true);
    }

    private static void setFilter(long id, String field, String value) {
        // Loads the filter by id, changes one field and saves it, so later calls read the changed
        // row.
        DynamicObject filter = BusinessDataServiceHelper.loadSingle(id, "fgptas_attachfilter");
        filter.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{filter});
    }

    private static boolean preAudited(long bill) {
        // A pre-audit counts as run when any fgptas_modal_pre_new record has this billid.
        return QueryServiceHelper.exists("fgptas_modal_pre_new", new QFilter[]{new QFilter("billid", "=", bill)});
    }

    /** An extension service that stops every bill. */
    public static class Refuse implements IAttachFilterExtService {
        @Override
        public boolean shouldExecutePreAudit(String entityNumber, Object entityId) {
            return false;
        }
    }
}

/*
 * Tests of BillAttachPreProcessHelper.getPreProcessResult when a bill has no pre-process record,
 * one still in progress, or one without attachment rows (the rows answer is covered by the
 * picture pre-audit tests).
 */
package kd.fi.fgptas.business.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.TestHost;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;

class PreProcessResultTest {

    @Test
    void answersWithoutRows() {
        // The picture data set supplies the idi_param_config rows and bill 1900000000001 used in
        // the third case.
        TestHost.open("picture");
        // Bill ...777 has no fgptas_modal_pre_new record: viewing stays allowed but the tip
        // reports no pre-process result.
        Map<String, Object> none = BillAttachPreProcessHelper.getPreProcessResult(1900000000777L);
        assertAnswer(none, true, false, false, PreProcessError.NO_PRE_PROCESS_RESULT);

        // A record saved with status "3" is the in-progress case, which blocks viewing and asks
        // for a retry.
        TestHost.save("fgptas_modal_pre_new", "billid", 1900000000778L, "status", "3");
        Map<String, Object> doing = BillAttachPreProcessHelper.getPreProcessResult(1900000000778L);
        assertAnswer(doing, false, false, false, PreProcessError.PRE_PROCESS_DOING_PLEASE_RETRY);

        DynamicObject scope = BusinessDataServiceHelper.loadSingle("idi_param_config",
                new QFilter[]{new QFilter("param_key", "=", "preprocess_attach_scope")});
        // With the attachment scope set to "none", the pre-audit below collects no attachments for
        // the bill.
        scope.set("param_val", "none");
        SaveServiceHelper.save(new DynamicObject[]{scope});
        // process starts the pre-audit on background threads; awaitQuiet waits for them before the
        // record is read.
        BillAuditHelper.process(new BillAuditHelperParam().entityNumber("er_expensebill").entityId(1900000000001L).executePreAudit(true));
        ThreadService.awaitQuiet();
        Map<String, Object> empty = BillAttachPreProcessHelper.getPreProcessResult(1900000000001L);
        assertAnswer(empty, true, true, true, PreProcessError.NO_ATTACHMENT);
    }

    /**
     * decisionTips is compared with the error message of the expected PreProcessError, not with
     * the enum itself.
     */
    private static void assertAnswer(Map<String, Object> answer, boolean canView, boolean noAttachment,
                                     boolean needDecision, PreProcessError tips) {
        assertEquals(canView, answer.get("canViewAuditElement"));
        assertEquals(noAttachment, answer.get("noAttachment"));
        assertEquals(needDecision, answer.get("needExecuteDecision"));
        assertEquals(tips.getErrMsg(), answer.get("decisionTips"));
    }
}

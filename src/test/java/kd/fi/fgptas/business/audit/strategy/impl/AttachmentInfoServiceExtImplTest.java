/*
 * Test of the attachment-field source (AttachmentInfoServiceExtImpl, registered for the
 * IAttachmentInfoService extension point in stubs/data/billaudit/plugins.properties): a
 * pre-audit of a kdtest_fgptas_test_bill record binds its panel attachment and its attachment-field
 * row, each under its own source.
 */
package kd.fi.fgptas.business.audit.strategy.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fgptas.TestHost;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.pojo.BillAuditHelperParam;
import kd.sdk.fi.fgptas.extpoint.attachment.AttachmentSource;

class AttachmentInfoServiceExtImplTest {

    @Test
    void preAuditBindsPanelAndFieldAttachments() {
        // The billaudit data set must be open before process runs, because the bill, its
        // attachments and the extension registration all come from it.
        TestHost.open("billaudit");
        BillAuditHelper.process(new BillAuditHelperParam().entityNumber("kdtest_fgptas_test_bill")
                .entityId(1900000000101L).executePreAudit(true));
        // The pre-audit runs on background threads, so awaitQuiet waits for them before the record
        // is loaded; without it the entries could still be missing.
        ThreadService.awaitQuiet();

        DynamicObject pre = BusinessDataServiceHelper.loadSingle("fgptas_modal_pre_new",
                new QFilter[]{new QFilter("billid", "=", 1900000000101L)});
        // Both maps are TreeMaps keyed by attachment name, so the comparison does not depend on
        // entry order. Each value packs source, unique id and relative path into one
        // space-separated string, so one assertEquals checks all three for every attachment.
        Map<String, String> bound = new TreeMap<>();
        for (DynamicObject entry : pre.getDynamicObjectCollection("entryentity")) {
            bound.put(entry.getString("attachname"), entry.getString("source") + " " + entry.getString("uniqueid")
                    + " " + entry.getString("relativepath"));
        }
        Map<String, String> expected = new TreeMap<>();
        // Both attachments belong to the same bill, but they come under different sources: the
        // panel file is ATTACHMENT and the field row is ATTACHMENT_FIELD, each with its own id and
        // its own path under kdtest/.
        expected.put("receipt.txt", AttachmentSource.ATTACHMENT.getSource() + " 1900000000401 kdtest/receipt.txt");
        expected.put("contract.txt", AttachmentSource.ATTACHMENT_FIELD.getSource() + " 1900000000402 kdtest/contract.txt");
        assertEquals(expected, bound);
    }
}

/*
 * Test of CvpSyncHelper.syncCvp on the data set stubs/data/cvp: the extraction plans, the
 * classifications and the sync records it creates in the vision-service stand-in, the delete of a
 * removed template's plan and classification on the next sync, a plan the service refuses, and a
 * sync that finds another one running.
 */
package kd.fi.fgptas.business.audit.cvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.TestHost;

class CvpSyncHelperTest {

    @Test
    void syncCreatesPlansAndClassificationsAndDeletesThoseOfARemovedTemplate() {
        // Each test gets a fresh copy of the cvp data set, so records created by one sync never
        // leak into another test.
        TestHost.open("cvp");
        Map<String, Object> result = CvpSyncHelper.syncCvp(false, null);
        // result.toString() is the failure message, so a failed assertion shows the whole answer.
        assertEquals(true, result.get("success"), result.toString());
        assertEquals(Collections.emptyMap(), result.get("detail"));
        // the delivery note has nothing to extract: no plan, but it is a class of the bill's classification
        assertEquals(set("IDI_cvp_invoice", "IDI_cvp_receipt"), numbers("cvp_ie_mouldplan"));
        // The plan's field_mapping_tag maps each element number to a field code, and each entry
        // element, written "group.element", to "table.field".
        assertEquals(JSONObject.parseObject("{\"invoice_no\":\"cf1\",\"amount\":\"cf2\",\"items.item_name\":\"t1.tf1\",\"items.item_qty\":\"t1.tf2\"}"),
                JSONObject.parseObject(record("1", "cvp_invoice").getString("field_mapping_tag")));
        // Classification numbers also carry the "IDI_" prefix; generalNoLinkBill is expected
        // beside the bill's own classification.
        assertEquals(set("IDI_demo_cvpbill", "IDI_generalNoLinkBill"), numbers("cvp_cls_info"));
        DynamicObject billClass = BusinessDataServiceHelper.loadSingle("cvp_cls_info", new QFilter[]{new QFilter("number", "=", "IDI_demo_cvpbill")});
        assertEquals("text-llm-v1", billClass.getString("llm"));
        // The entry rows keep the class order; the delivery note's tempnum is empty because it got
        // no plan.
        assertEquals(Arrays.asList("Service Invoice:IDI_cvp_invoice", "Delivery Note:", "Payment Receipt:IDI_cvp_receipt"),
                billClass.getDynamicObjectCollection("entryentity").stream()
                        .map(t -> t.getString("doctype") + ":" + t.getString("tempnum")).collect(Collectors.toList()));
        // After a sync every template row has isneedsync "0", checked as a single distinct value.
        assertEquals(Collections.singletonList("0"), QueryServiceHelper.query("fgptas_attachtemplate", "isneedsync", null)
                .stream().map(t -> t.getString("isneedsync")).distinct().collect(Collectors.toList()));

        // Deleting the receipt template makes the next sync remove what the first one created for
        // it.
        DeleteServiceHelper.delete("fgptas_attachtemplate", new QFilter[]{new QFilter("number", "=", "cvp_receipt")});
        result = CvpSyncHelper.syncCvp(false, null);
        assertEquals(true, result.get("success"), result.toString());
        // The receipt's plan is gone and so is the generalNoLinkBill classification, leaving only
        // the bill's one.
        assertEquals(set("IDI_cvp_invoice"), numbers("cvp_ie_mouldplan"));
        assertEquals(set("IDI_demo_cvpbill"), numbers("cvp_cls_info"));
        // The type "1" sync record of the removed template now holds operate "2", success true and
        // an empty mapping; the type "2" record of generalNoLinkBill also holds operate "2".
        DynamicObject removed = record("1", "cvp_receipt");
        assertEquals("2", removed.getString("operate"));
        assertEquals(true, removed.getBoolean("success"));
        assertEquals("", removed.getString("field_mapping_tag"));
        assertEquals("2", record("2", "generalNoLinkBill").getString("operate"));
    }

    @Test
    void aTemplateWhosePlanIsRefusedIsRecordedAsFailedAndTheOthersSync() {
        TestHost.open("cvp");
        DynamicObject receipt = BusinessDataServiceHelper.loadSingle("fgptas_attachtemplate", new QFilter[]{new QFilter("number", "=", "cvp_receipt")});
        receipt.set("name", "");
        SaveServiceHelper.save(new DynamicObject[]{receipt});
        Map<String, Object> result = CvpSyncHelper.syncCvp(false, null);
        // One refused plan turns the overall success to false, yet the invoice plan is still
        // created and recorded as a success.
        assertEquals(false, result.get("success"), result.toString());
        assertEquals(set("IDI_cvp_invoice"), numbers("cvp_ie_mouldplan"));
        assertEquals(false, record("1", "cvp_receipt").getBoolean("success"));
        assertEquals(true, record("1", "cvp_invoice").getBoolean("success"));
    }

    /**
     * A sync that cannot take the lock within its 3 s leaves the running sync's flag in place.
     */
    @Test
    void aSyncRefusedTheLockLeavesTheRunningSyncsFlag() {
        TestHost.open("cvp");
        // Holding sync_cvp_lock here, with the flag set as a running sync would set it, makes
        // syncCvp fail to take the lock.
        try (DLock running = DLock.create("sync_cvp_lock")) {
            assertTrue(running.tryLock());
            AppCache.get("fgptas").put(CvpSyncHelper.SYNC_DOING, "1");
            assertEquals(false, CvpSyncHelper.syncCvp(false, null).get("success"));
            assertEquals("1", AppCache.get("fgptas").get(CvpSyncHelper.SYNC_DOING, String.class));
        } finally {
            // The flag is removed in finally, so it is cleared even when an assertion fails.
            AppCache.get("fgptas").remove(CvpSyncHelper.SYNC_DOING);
        }
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Collects the number of every row of the entity, with no filter.
     */
    private static Set<String> numbers(String entity) {
        List<DynamicObject> rows = QueryServiceHelper.query(entity, "number", null);
        return rows.stream().map(r -> r.getString("number")).collect(Collectors.toSet());
    }

    /**
     * Finds the sync record of one base-data type ("1" for templates, "2" for classifications in
     * these tests) and number.
     */
    private static DynamicObject record(String type, String number) {
        return QueryServiceHelper.queryOne("fgptas_cvp_syncrecord", "operate,success,field_mapping_tag",
                new QFilter[]{new QFilter("sync_bd_type", "=", type), new QFilter("fgptas_bd_number", "=", number)});
    }
}

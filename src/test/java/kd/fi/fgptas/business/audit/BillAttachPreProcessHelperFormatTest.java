/*
 * Tests of BillAttachPreProcessHelper.formatAuditElement: the extracted values of an attachment
 * template saved in the store are normalised by the field type of each audit element.
 */
package kd.fi.fgptas.business.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.TestHost;

/**
 * Builds an attachment template in an empty store and checks that formatAuditElement, given that
 * template's id, normalises each extracted value by the fieldtype of the entry row with the same
 * element number.
 */
class BillAttachPreProcessHelperFormatTest {

    @Test
    void formatsHeaderAndEntryValuesByFieldType() {
        // A null data set leaves the store empty, so the two groups and the template below are the
        // only records the helper can load.
        TestHost.open(null);
        DynamicObject header = TestHost.save("fgptas_auditelementgroup", "number", "header", "name", "Header");
        DynamicObject items = TestHost.save("fgptas_auditelementgroup", "number", "items", "name", "Items");
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("fgptas_attachtemplate");
        template.set("number", "INV");
        template.getDynamicObjectCollection("auditelementgroup").addNew().set("fbasedataid", header);
        template.getDynamicObjectCollection("auditelementgroup").addNew().set("fbasedataid", items);
        // Each array holds element number, name, group number and fieldtype; seller and buyer have
        // an empty fieldtype.
        String[][] elements = {
                {"amount", "Amount", "header", "1"}, {"issued", "Issued at", "header", "2"},
                {"date", "Date", "header", "3"}, {"time", "Time", "header", "4"}, {"qty", "Quantity", "header", "5"},
                {"seller", "Seller", "header", ""}, {"buyer", "Buyer", "header", ""}, {"price", "Price", "items", "1"}};
        for (String[] e : elements) {
            DynamicObject row = template.getDynamicObjectCollection("entryentity").addNew();
            row.set("auditelementno", e[0]);
            row.set("auditelementname", e[1]);
            row.set("auditelementgroupno", e[2]);
            // The group id is read from the group records saved above, so those saves must come
            // before this loop.
            row.set("auditelementgroupid", ("header".equals(e[2]) ? header : items).getLong("id"));
            row.set("fieldtype", e[3]);
        }
        SaveServiceHelper.save(new DynamicObject[]{template});

        // "note" has no element row and "extra" has none in the items group: the expected JSON
        // keeps the first at the top level and drops the second from the entry row.
        String formatted = BillAttachPreProcessHelper.formatAuditElement("{\"amount\":\"¥1,234.50\","
                + "\"issued\":\"2024年1月5日 10:20:30\",\"date\":\"2024/1/5\",\"time\":\"9时5分\",\"qty\":\"12 pcs\","
                + "\"seller\":\"ACME Ltd\",\"buyer\":\"Buyer\",\"note\":\"kept\","
                + "\"items\":[{\"price\":\"¥3.00\",\"extra\":\"dropped\"}]}", template.getLong("id"));

        // Worked expectations: type 1 "¥1,234.50" gives "1234.50", type 3 "2024/1/5" gives
        // "2024-01-05", type 4 "9时5分" gives "09:05:00", type 5 "12 pcs" gives "12"; buyer, whose
        // value equals its element name, is emptied while seller is kept.
        JSONObject expected = JSONObject.parseObject("{\"amount\":\"1234.50\",\"issued\":\"2024-01-05 10:20:30\","
                + "\"date\":\"2024-01-05\",\"time\":\"09:05:00\",\"qty\":\"12\",\"seller\":\"ACME Ltd\",\"buyer\":\"\","
                + "\"note\":\"kept\",\"items\":[{\"price\":\"3.00\"}]}");
        // Both sides are parsed, so key order in the returned string does not matter.
        assertEquals(expected, JSONObject.parseObject(formatted));
    }
}

/*
 * Tests of AttachTemplateHelper.getTxtTemplateTypeWithGpt on the data set stubs/data/text: the
 * template whose name the text holds, else 999.
 */
package kd.fi.fgptas.business.audit.attachtemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.fi.fgptas.TestHost;

class TxtTemplateTypeTest {

    @Test
    void matchesTemplateByNameElse999() throws Exception {
        TestHost.open("text");
        Tuple<String, String> matched = AttachTemplateHelper.getTxtTemplateTypeWithGpt("Payment Receipt.txt", "er_dailyreimbursebill");
        assertEquals("T003", matched.item1);
        assertFalse(matched.item2.isEmpty());
        assertEquals("999", AttachTemplateHelper.getTxtTemplateTypeWithGpt("notes.txt", "er_dailyreimbursebill").item1);
    }
}

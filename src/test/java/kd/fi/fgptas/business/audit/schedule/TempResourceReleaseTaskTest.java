/*
 * Test of the clean-up task (TempResourceReleaseTask) on the tasks data set: the old pre-process
 * records past the checkpoint lose their knowledge-base records, whatever their status, and their
 * copied files, and the checkpoint moves to the last one; records at the checkpoint or newer keep
 * theirs, and a record past the checkpoint changed since the cutoff holds it until it is old.
 */
package kd.fi.fgptas.business.audit.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.TestHost;

class TempResourceReleaseTaskTest {

    @Test
    void releasesOldRecordsAfterCheckpoint() {
        Path dir = TestHost.open("tasks");
        release("30");

        List<Long> kmLeft = QueryServiceHelper.query("fgptas_km_audit_gp", "id", null, "id").stream()
                .map(km -> km.getLong("id")).collect(Collectors.toList());
        assertEquals(Arrays.asList(1900000000400L, 1900000000404L), kmLeft);
        List<String> filesLeft = Arrays.stream(new String[]{"t1/a1/20240110/fgptas/u1/a.txt", "bills/orig-091.txt",
                "t1/a1/20240112/fgptas/u2/b.txt", "t1/a1/20240112/fgptas/u3/c.txt", "t1/a1/20990101/fgptas/u4/d.txt"})
                .filter(f -> Files.exists(dir.resolve("files").resolve(f))).collect(Collectors.toList());
        assertEquals(Arrays.asList("bills/orig-091.txt", "t1/a1/20240112/fgptas/u3/c.txt", "t1/a1/20990101/fgptas/u4/d.txt"),
                filesLeft);
        assertEquals("1900000000302", checkpoint());
    }

    /**
     * Record 301, past the checkpoint, changed just now: it holds the checkpoint until it is old
     * enough to be released.
     */
    @Test
    void aRecentlyChangedRecordHoldsTheCheckpoint() throws InterruptedException {
        TestHost.open("tasks");
        SaveServiceHelper.save(new DynamicObject[]{BusinessDataServiceHelper.loadSingle(1900000000301L, "fgptas_modal_pre_new")});
        release("30");
        assertEquals("1900000000300", checkpoint());
        // a cutoff of now, a few milliseconds after the change
        Thread.sleep(10);
        release("0");
        assertEquals("1900000000302", checkpoint());
        assertEquals(0, QueryServiceHelper.query("fgptas_km_audit_gp", "id", new QFilter[]{new QFilter("id", "=", 1900000000401L)}).size());
    }

    private static void release(String days) {
        Map<String, Object> params = new HashMap<>();
        params.put("days", days);
        params.put("billCount", "2");
        new TempResourceReleaseTask().execute(RequestContext.get(), params);
    }

    private static String checkpoint() {
        return QueryServiceHelper.queryOne("idi_param_config", "param_val", null).getString("param_val");
    }
}

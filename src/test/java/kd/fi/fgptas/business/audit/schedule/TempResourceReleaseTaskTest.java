/*
 * Test of the clean-up task (TempResourceReleaseTask) on the tasks data set: the old pre-process
 * records past the checkpoint lose their knowledge-base records, whatever their status, and their
 * copied files, and the checkpoint moves to the last one; records at the checkpoint or newer keep
 * theirs.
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.TestHost;

class TempResourceReleaseTaskTest {

    @Test
    void releasesOldRecordsAfterCheckpoint() {
        Path dir = TestHost.open("tasks");
        Map<String, Object> params = new HashMap<>();
        params.put("days", "30");
        params.put("billCount", "2");
        new TempResourceReleaseTask().execute(RequestContext.get(), params);

        List<Long> kmLeft = QueryServiceHelper.query("fgptas_km_audit_gp", "id", null, "id").stream()
                .map(km -> km.getLong("id")).collect(Collectors.toList());
        assertEquals(Arrays.asList(1900000000400L, 1900000000404L), kmLeft);
        List<String> filesLeft = Arrays.stream(new String[]{"t1/a1/20240110/fgptas/u1/a.txt", "bills/orig-091.txt",
                "t1/a1/20240112/fgptas/u2/b.txt", "t1/a1/20240112/fgptas/u3/c.txt", "t1/a1/20990101/fgptas/u4/d.txt"})
                .filter(f -> Files.exists(dir.resolve("files").resolve(f))).collect(Collectors.toList());
        assertEquals(Arrays.asList("bills/orig-091.txt", "t1/a1/20240112/fgptas/u3/c.txt", "t1/a1/20990101/fgptas/u4/d.txt"),
                filesLeft);
        assertEquals("1900000000302", QueryServiceHelper.queryOne("idi_param_config", "param_val", null).getString("param_val"));
    }
}

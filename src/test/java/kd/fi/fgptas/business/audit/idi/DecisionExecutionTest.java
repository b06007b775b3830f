/*
 * Tests of DecisionExecution on the data set stubs/data/decision (two travel bills with their
 * pre-processed trip sheets): the large-model check and the rule checks ER0013 and ER0015, each
 * passing for one bill and failing for the other, the cached result and the refresh, and the
 * branches that end a check early.
 */
package kd.fi.fgptas.business.audit.idi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.TestHost;
import kd.sdk.fi.fgptas.extpoint.decision.DecisionResultItem;

class DecisionExecutionTest {

    private static final long BILL_OK = 1900000000001L;
    private static final long BILL_BAD = 1900000000002L;
    /**
     * Pre-process record of BILL_OK. Tests edit its element result, execute time or status to
     * change what the checks read.
     */
    private static final long PRE_OK = 1900000000401L;
    /**
     * These are JSON members without braces, which run() splices into the request. Only the mapped
     * template fields, passenger and total, feed the prompt. That is why "Total amount" appears in
     * the input while "Pick-up date" does not.
     */
    private static final String LLM = "\"promptId\":1900000000301,\"rule\":\"Applicant and amount match\","
            + "\"billFields\":[\"applier\",\"taxiamount\"],\"templateIds\":[1900000000101],"
            + "\"checkTemplateMapFields\":{\"1900000000101\":[\"passenger\",\"total\"]}";

    @BeforeEach
    void open() {
        TestHost.open("decision");
    }

    @Test
    void llmCheckPassesFailsAndIsCachedUntilPreProcessingIsNewer() {
        DecisionResultItem ok = run(true, BILL_OK, LLM);
        assertEquals("green", ok.getStatus());
        assertEquals("check", ok.getShowText());
        // A null filter reads the single decision row, which is the only one after the first run.
        String input = QueryServiceHelper.queryOne("fgptas_decision", "input_text_tag", null).getString("input_text_tag");
        // In the Java literal, "\\n" is a backslash followed by n, so the stored input text holds
        // an escaped line break, not a real one.
        assertTrue(input.contains("Applicant: Zhang San\\nRide-hailing amount: 86.5"), input);
        assertTrue(input.contains("Total amount") && !input.contains("Pick-up date"), input);
        assertEquals("alarming", run(true, BILL_BAD, LLM).getStatus());

        DynamicObject pre = BusinessDataServiceHelper.loadSingle(PRE_OK, "fgptas_modal_pre_new");
        pre.getDynamicObjectCollection("entryentity").get(0).set("auditelementresult_tag", "{\"passenger\":\"Zhang San\",\"total\":\"99\"}");
        SaveServiceHelper.save(new DynamicObject[]{pre});
        // The changed total of 99 is not seen yet. The cached decision is reused because the
        // pre-processing execute time has not moved.
        assertEquals("green", run(true, BILL_OK, LLM).getStatus());
        // Setting the execute time one minute ahead makes the pre-processing newer than the cached
        // result. The next run therefore recomputes, and 99 against 86.5 turns the result
        // alarming.
        pre.set("executetime", new Date(System.currentTimeMillis() + 60000));
        SaveServiceHelper.save(new DynamicObject[]{pre});
        DecisionResultItem refreshed = run(true, BILL_OK, LLM);
        assertEquals("alarming", refreshed.getStatus());
        assertTrue(refreshed.getHoverContents().get(0).get(0).getContent().contains("Ride-hailing amount 86.5"));
    }

    @Test
    void er0013PickUpDatesWithinTrip() {
        // Rule repo 201 is the ER0013 check. The file names point to the trip sheet each bill was
        // judged on.
        DecisionResultItem ok = run(false, BILL_OK, "\"ruleRepoId\":1900000000201");
        assertEquals("green", ok.getStatus());
        assertArrayEquals(new String[]{"trip-sheet-zhang.pdf"}, ok.getFileNames());
        DecisionResultItem bad = run(false, BILL_BAD, "\"ruleRepoId\":1900000000201");
        assertEquals("alarming", bad.getStatus());
        assertArrayEquals(new String[]{"trip-sheet-li.pdf"}, bad.getFileNames());
    }

    @Test
    void er0015ChangedOrRefundedFlightOrdersFailAndAreCached() throws InterruptedException {
        assertEquals("green", run(false, BILL_OK, "\"ruleRepoId\":1900000000202").getStatus());
        DecisionResultItem bad = run(false, BILL_BAD, "\"ruleRepoId\":1900000000202");
        assertEquals("alarming", bad.getStatus());
        assertArrayEquals(new String[]{"PL2001(960)"}, bad.getFileNames());
        // The test notes the modify time, then sleeps 5 ms, so a re-run that saved again would
        // leave a later time. An equal time shows the cached row was returned.
        Date saved = decisionTime(BILL_BAD);
        Thread.sleep(5);
        DecisionResultItem cached = run(false, BILL_BAD, "\"ruleRepoId\":1900000000202");
        assertEquals(bad.getShowText(), cached.getShowText());
        assertArrayEquals(bad.getFileNames(), cached.getFileNames());
        assertEquals(saved, decisionTime(BILL_BAD), "the cached result is returned without running the check again");
    }

    @Test
    void checksThatCannotRunGiveErrors() {
        // Each text is the descript "check", a full-width colon, and the reason. Bill id 0 fails
        // the configuration check. Bill 009 has no pre-process result. Repo 299 does not exist. A
        // repo whose plugin class cannot be loaded gives status "error".
        assertEquals("check：检查项配置异常", run(false, 0, "\"ruleRepoId\":1900000000202").getShowText());
        assertEquals("check：无附件预处理结果。", run(false, 1900000000009L, "\"ruleRepoId\":1900000000202").getShowText());
        assertEquals("check：通用检查项不存在", run(false, BILL_OK, "\"ruleRepoId\":1900000000299").getShowText());
        long noPlugin = TestHost.save("fgptas_rule_repo", "name", "gone", "plugin", "kd.fi.fgptas.NoSuchPlugin").getLong("id");
        DecisionResultItem missing = run(false, BILL_OK, "\"ruleRepoId\":" + noPlugin);
        assertEquals("error", missing.getStatus());
        assertEquals("check：通用检查项执行异常", missing.getShowText());

        DynamicObject pre = BusinessDataServiceHelper.loadSingle(PRE_OK, "fgptas_modal_pre_new");
        // Status "3" on the pre-process record makes the large-model check stop early with the
        // "still parsing" message.
        pre.set("status", "3");
        SaveServiceHelper.save(new DynamicObject[]{pre});
        assertEquals("check：附件要素AI解析中，请稍后刷新重试。", run(true, BILL_OK, LLM).getShowText());
    }

    private static Date decisionTime(long billId) {
        return QueryServiceHelper.queryOne("fgptas_decision", "modifytime", new QFilter[]{new QFilter("billid", "=", billId)}).getDate("modifytime");
    }

    /**
     * decisionPk is "D" plus the hash of params. Repeated runs with the same check share one
     * decision key, which is how the ER0015 re-run finds its cached row. The large-model and rule
     * checks get different keys.
     */
    private static DecisionResultItem run(boolean llm, long billId, String params) {
        DecisionExecution execution = new DecisionExecution();
        execution.setLlm(llm);
        return execution.execute("{\"billId\":" + billId + ",\"entityNumber\":\"er_tripbill\",\"decisionPk\":\"D" + params.hashCode()
                + "\",\"schemaId\":1900000000501,\"taskId\":\"T1\",\"descript\":\"check\"," + params + "}");
    }
}

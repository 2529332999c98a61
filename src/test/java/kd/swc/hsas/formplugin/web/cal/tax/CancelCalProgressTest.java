/*
 * Follows the rollback progress dialog of calc task 71. Each test seeds the task and three calc
 * records, then opens the record list as the dialog's parent. The dialog is opened with the
 * constant's parameters. Progress is read from a JSON entry in the SWC_CAL cache keyed by the
 * record id, which the tests rewrite between clicks to move the bar. Closing before all records
 * are done hands the remaining work to a background task.
 */
package kd.swc.hsas.formplugin.web.cal.tax;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class CancelCalProgressTest {
    /**
     * Four records are to be rolled back; calRecordId 93 supplies both the cache key suffix and
     * the report id.
     */
    private static final String OPEN = "open hsas_cancelcalprogress cancelCount=4 calTaskId=71L calRecordId=93L calTaskName=\"一月工资\" startTime=\"-\"";
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put hsas_calpayrolltask {\"id\":71,\"name\":\"一月工资\"}",
            "put hsas_calrecord [{\"id\":91,\"caltask\":{\"id\":71},\"optype\":\"1\"},{\"id\":92,\"caltask\":{\"id\":71},\"optype\":\"2\"},"
                + "{\"id\":93,\"caltask\":{\"id\":71},\"optype\":\"2\"}]",
            "open hsas_calrecord");
    }

    @Test
    void rollbackProgressIsFollowedUntilTheFinishedPanel() throws Exception {
        String out = host.run(OPEN, "cache SWC_CAL tax_record_progress_93 {\"successcount\":2,\"failcount\":1}", "click progressbarap");
        // Record 93 is task 71's second record of optype 2, hence the second rollback; 2 successes
        // plus 1 failure out of 4 leaves 1 to do.
        assertTrue(out.contains("共4条核算记录") && out.contains("（第2次回滚）") && out.contains("[text] todocount = 1"), out);
        // 3 of 4 done is 75%, and the finished panel stays hidden while work remains.
        assertTrue(out.contains("[progress] progressbarap 75%") && !out.contains("aftercancelap = true"), out);
        // At 3 + 1 = 4 every record is done, so the panel shows and the task is saved; confirming
        // closes the dialog without starting a background task.
        out = host.run("cache SWC_CAL tax_record_progress_93 {\"successcount\":3,\"failcount\":1}", "click progressbarap", "do donothing_ok");
        assertTrue(out.contains("[visible] aftercancelap = true") && out.contains("[saved] hsas_calpayrolltask 71"), out);
        assertTrue(out.contains("[close] hsas_cancelcalprogress") && !out.contains("[task]"), out);
    }

    @Test
    void closingWhileRecordsArePendingHandsOverToOneBackgroundTask() throws Exception {
        // Closing at 1 of 4 starts one background task, which then sees the cache reach 4 of 4 and
        // reports 100%.
        String out = host.run(OPEN, "cache SWC_CAL tax_record_progress_93 {\"successcount\":1,\"failcount\":0}", "close",
            "cache SWC_CAL tax_record_progress_93 {\"successcount\":3,\"failcount\":1}", "wait task1 5");
        assertTrue(out.contains("started: CancelCalTask") && out.contains("task1 100% 回滚已完成") && out.contains("[list] hsas_calrecord"), out);
        // A second early close at the same count must not start another task.
        out = host.run(OPEN, "cache SWC_CAL tax_record_progress_93 {\"successcount\":1,\"failcount\":0}", "close");
        assertFalse(out.contains("started:"), out);
    }

    @Test
    void reportOpensFromTheParentAndRequestsFromTheRequestList() throws Exception {
        String out = host.run(OPEN, "do donothing_viewcalrequestlist");
        assertTrue(out.contains("[show] bos_list") && out.contains("[list] hsas_calrequest"), out);
        // The report opens in a new main tab with the record id as its report id, and the dialog
        // closes afterwards.
        out = host.run("close", "do donothing_viewreport");
        assertTrue(out.contains("[show] hsas_calreport (MainNewTabPage) {calReportId=93}") && out.contains("[close] hsas_cancelcalprogress"), out);
    }
}

/*
 * Runs the batch toolbar operations of the payroll task pages, calculation, rollback, audit and
 * unaudit, pay detail and cost allocation, through HostScript, then reads person statuses straight
 * from Store. Before each test it grants the person and task permissions and seeds tasks 71 to 75
 * with persons 801 to 806 in mixed calculation statuses; task 73 lacks rule and period, 74 is
 * still in status 1 and 75 has task type 2. Tests check the confirm counts, per-task summaries,
 * lock release, refusals before anything runs, and that two cost pages keep separate cache
 * entries.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsbp.common.cache.SWCAppCache;

class PayrollTaskBatchTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Task 71 holds persons 801 (status 4) and 802 (status 1), task 72 holds 803 (4) and 804
        // (5), and tasks 73 and 75 hold one person each.
        host.run("grant hsas_calperson 47150e89000000ac all", "grant hsas_calperson cal all", "grant hsas_calperson cancel_cal all",
            "grant hsas_calperson 4730fc9f000025ae all", "grant hsas_calperson audit all", "grant hsas_calperson unaudit all",
            "grant hsas_calpayrolltask 47150e89000000ac all",
            "put hsas_calrulev [{\"id\":21,\"name\":\"规则V1\",\"opentaxcal\":\"0\"}]",
            "put hsbp_calperiod [{\"id\":31,\"name\":\"2025-01\"}]",
            "put hsas_calpayrolltask [{\"id\":71,\"number\":\"T001\",\"name\":\"一月工资\",\"taskstatus\":\"2\",\"tasktype\":\"0\",\"calrulev\":{\"id\":21},"
                + "\"period\":{\"id\":31},\"startdate\":\"2025-01-01\",\"enddate\":\"2025-01-31\"},"
                + "{\"id\":72,\"number\":\"T002\",\"name\":\"一月补发\",\"taskstatus\":\"2\",\"tasktype\":\"0\",\"calrulev\":{\"id\":21},"
                + "\"period\":{\"id\":31},\"startdate\":\"2025-01-01\",\"enddate\":\"2025-01-31\"},"
                + "{\"id\":73,\"number\":\"T003\",\"name\":\"未设规则\",\"taskstatus\":\"2\",\"tasktype\":\"0\"},"
                + "{\"id\":74,\"number\":\"T004\",\"name\":\"新建任务\",\"taskstatus\":\"1\",\"tasktype\":\"0\"},"
                + "{\"id\":75,\"number\":\"T005\",\"name\":\"历史导入\",\"taskstatus\":\"2\",\"tasktype\":\"2\"}]",
            "put hsas_calperson [{\"id\":801,\"caltask\":{\"id\":71},\"calmainid\":0,\"calstatus\":\"4\"},{\"id\":802,\"caltask\":{\"id\":71},\"calmainid\":0,\"calstatus\":\"1\"},"
                + "{\"id\":803,\"caltask\":{\"id\":72},\"calmainid\":0,\"calstatus\":\"4\"},{\"id\":804,\"caltask\":{\"id\":72},\"calmainid\":0,\"calstatus\":\"5\"},"
                + "{\"id\":805,\"caltask\":{\"id\":73},\"calmainid\":0,\"calstatus\":\"1\"},{\"id\":806,\"caltask\":{\"id\":75},\"calmainid\":0,\"calstatus\":\"4\"}]");
    }

    /**
     * Reads the stored row, so it sees what an operation wrote and not what a form shows.
     */
    private static String status(long calPersonId) {
        return Store.get("hsas_calperson", calPersonId).getString("calstatus");
    }

    @Test
    void calculationCountsCalculablePersonsAndStopsAtTheCertificateCheck() throws Exception {
        String out = host.run("open hsas_calpayrolltaskcal", "select 71,72", "item toolbarap donothing_cal donothing_cal");
        assertTrue(out.contains("[open] hsas_caltaskconfirm"), out);
        // Both persons of task 71 are calculable; in task 72 person 804, in status 5, counts as
        // not operable, giving counts 2, 1 and 1.
        assertTrue(out.contains("canoperationcount[0] = 2") && out.contains("canoperationcount[1] = 1")
            && out.contains("notoperationcount[1] = 1"), out);
        out = host.run("do startcal", "close");
        // The confirmed run covers 2 + 1 = 3 persons and fails the certificate check as a whole;
        // the cal locks on both tasks are still released and person 802 stays at status 1.
        assertTrue(out.contains("[error] 许可证书校验未通过，无法计算3人。"), out);
        assertTrue(out.contains("released hsas_calpayrolltask/71/cal") && out.contains("released hsas_calpayrolltask/72/cal"), out);
        assertEquals("1", status(802));
    }

    @Test
    void newFormulaVersionsConfirmedStillStopAtTheCertificateCheck() throws Exception {
        // A new formula version on task 71 makes the start ask first; after Yes the check still
        // fails for its 2 persons and no calculation record is saved.
        String out = host.run("put hsas_calformulaversion {\"id\":9701,\"caltask\":{\"id\":71},\"formula\":{\"id\":77},\"isnew\":true}",
            "open hsas_calpayrolltaskcal", "select 71", "item toolbarap donothing_cal donothing_cal", "do startcal", "answer Yes");
        assertTrue(out.contains("[error] 许可证书校验未通过，无法计算2人。") && !out.contains("[saved] hsas_calrecord"), out);
        assertEquals("1", status(802));
    }

    @Test
    void rollbackReturnsCalculatedPersonsToUncalculatedAndTheProgressPageReachesFull() throws Exception {
        String out = host.run("open hsas_calpayrolltaskcal", "select 71,72", "item toolbarap donothing_cancelcal donothing_cancelcal",
            "do cancel_cal", "click cancelcalprocess");
        // Both status-4 persons return to 1, while 804 in status 5 is left as it was.
        assertTrue(out.contains("[open] hsas_cancelcalprocess") && out.contains("calprocess = 100%")
            && out.contains("cancelcalsucccount = 2") && out.contains("cancelcaltodocount = 0"), out);
        assertEquals("1", status(801));
        assertEquals("1", status(803));
        assertEquals("5", status(804));
    }

    @Test
    void batchAuditRunsOnThePoolAndSummarisesPerTask() throws Exception {
        String out = host.run("open hsas_calpayrolltaskaudit", "select 71,72", "item toolbarap donothing_audit donothing_audit",
            "sleep 1", "click progressbarap");
        // Audit runs on a thread pool, so the sleep gives it time before the progress bar is
        // clicked.
        assertTrue(out.contains("[open] hsas_payrolltaskprocess") && out.contains("process = 100%"), out);
        assertTrue(out.contains("[open] hsas_caloperationresult") && out.contains("successcount = 2") && out.contains("failcount = 2"), out);
        assertTrue(out.contains("审核成功") && out.contains("失败原因") && out.contains("核算状态为1的核算记录不能执行此操作。"), out);
        // Person 801 moves from 4 to 5, while 802 in status 1 fails with the status message and
        // keeps its status.
        assertEquals("5", status(801));
        assertEquals("1", status(802));
        // Unaudit takes a single task and asks first; the earlier result page is closed before it.
        out = host.run("close", "select 71", "item toolbarap donothing_unaudit donothing_unaudit", "answer Yes", "sleep 1", "click progressbarap");
        assertTrue(out.contains("process = 100%") && out.contains("successcount = 2") && out.contains("failcount = 0"), out);
    }

    @Test
    void tasksFailingTheirChecksAreRefusedBeforeAnythingRuns() throws Exception {
        host.run("open hsas_calpayrolltaskcal");
        String out = host.run("select 73", "item toolbarap donothing_cal donothing_cal", "close");
        // Each refusal appears before any dialog and names the task number: 73 lacks rule, period
        // or dates, 75 is a history import and 74 has no salary files.
        assertTrue(out.contains("T003：核算任务未设置核算规则、期间或起止日期，无法计算。"), out);
        out = host.run("open hsas_calpayrolltaskcal", "select 75", "item toolbarap donothing_cal donothing_cal", "close");
        assertTrue(out.contains("历史数据导入类型的核算任务仅允许查询和发布工资条。"), out);
        out = host.run("open hsas_calpayrolltaskaudit", "select 74", "item toolbarap donothing_audit donothing_audit", "close");
        assertTrue(out.contains("T004：核算任务未添加薪资档案，不能进行审核操作。"), out);
        out = host.run("open hsas_calpayrolltaskaudit", "select 71,72", "item toolbarap donothing_unaudit donothing_unaudit");
        // Unaudit refuses a selection of two tasks before showing anything.
        assertTrue(out.contains("请单选核算任务反审核。") && !out.contains("[show]"), out);
    }

    @Test
    void aTaskLockedByAnotherOperationOrAMissingGrantStopsTheBatch() throws Exception {
        String out = host.run("lock hsas_calpayrolltask 71 cal", "open hsas_calpayrolltaskaudit", "select 71",
            "item toolbarap donothing_audit donothing_audit", "close");
        // A task already locked for cal blocks the audit with a message naming the running
        // operation, and no dialog opens.
        assertTrue(out.contains("编码为T001的核算任务正在执行“计算”操作，请稍后再试。") && !out.contains("[show]"), out);
        // A fresh host with no grants reaches the permission refusal.
        host = new HostScript();
        host.run("put hsas_calpayrolltask [{\"id\":71,\"number\":\"T001\",\"name\":\"一月工资\",\"taskstatus\":\"2\"}]");
        out = host.run("open hsas_calpayrolltaskaudit", "select 71", "item toolbarap donothing_audit donothing_audit");
        assertTrue(out.contains("[error] 您没有“核算名单”的“审核”权限。"), out);
        // The permission check comes before any lock is taken.
        assertFalse(out.contains("[lock]"), out);
    }

    @Test
    void payDetailsArePublishedPerTaskOnlyForRulesWithPayoutItems() throws Exception {
        // Task 71 uses rule version 21, which has a payout item, and task 72 rule version 22,
        // which has none; both share scene version 61 and its after-calculation scheme.
        host.run("grant hsas_calperson createpay all",
            "put hsas_schemeaftercal {\"id\":51,\"number\":\"1010_S\"}",
            "put hsas_payrollscenev {\"id\":61,\"schemeaftercal\":{\"id\":51}}",
            "put hsas_calrulev [{\"id\":21,\"calruleitementry\":[{\"ispayoutitem\":true}]},{\"id\":22,\"calruleitementry\":[{\"ispayoutitem\":false}]}]",
            "put hsas_calpayrolltask [{\"id\":71,\"number\":\"T001\",\"name\":\"一月工资\",\"taskstatus\":\"6\",\"payrollscenev\":{\"id\":61},\"calrulev\":{\"id\":21}},"
                + "{\"id\":72,\"number\":\"T002\",\"name\":\"一月补发\",\"taskstatus\":\"6\",\"payrollscenev\":{\"id\":61},\"calrulev\":{\"id\":22}}]");
        String out = host.run("open hsas_calpayrolltaskpay", "select 72", "item toolbarap createpay createpay", "close");
        // Task 72 is refused with a tip and sends no queue message.
        assertTrue(out.contains("[tip] 当前计算规则下无实发项目，无法生成明细。") && !out.contains("[mq]"), out);
        out = host.run("open hsas_calpayrolltaskpay", "select 71", "item toolbarap createpay createpay", "sleep 1");
        // Task 71's message goes to the batch pay detail queue with both its persons; the sleep
        // lets the asynchronous send finish.
        assertTrue(out.contains("[mq] swc.hsas.batchpaydetail") && out.contains("calPersonList=[801, 802], calPayRollTaskId=71"), out);
    }

    @Test
    void costAllocationStopsAtTheCertificateCheck() throws Exception {
        String out = host.run("grant pcs_allottask 0=KX5+RE6N4W all", "grant pcs_allotdetail 47150e89000000ac all",
            "open hsas_calpayrolltaskcost", "select 71,72", "item toolbarap donothing_creatcosteallot donothing_creatcosteallot");
        // Each of the two tasks gets its own certificate failure, and no service is called.
        assertTrue(out.contains("failList=[许可证书校验未通过，无法生成分摊明细。, 许可证书校验未通过，无法生成分摊明细。]"), out);
        assertFalse(out.contains("[service]"), out);
    }

    @Test
    void aSecondCostAllocationPageLeavesTheFirstPagesSavedRunAlone() throws Exception {
        host.run("open hsas_calpayrolltaskcost");
        // Page id of the first cost page, taken while it is the top form.
        String firstPage = Forms.top().getPageId();
        host.run("select 71", "item toolbarap donothing_viewfeedback donothing_viewfeedback",
            "open hsas_calpayrolltaskcost", "select 72", "item toolbarap donothing_viewfeedback donothing_viewfeedback");
        // The cache entry keyed with the first page's id still names that page after the second
        // page ran the same operation, so the pages do not share it.
        assertEquals(firstPage, SWCAppCache.get("CalPayRollTaskOperationTest" + firstPage).get("pageId", String.class));
    }
}

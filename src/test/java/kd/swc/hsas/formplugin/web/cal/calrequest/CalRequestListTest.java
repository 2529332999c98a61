/*
 * Checks the calculation request list loaded from cal-request.txt: the queue and processing counts
 * at its top, each row's queue place and colour, and the run-status filter. It also covers the
 * links to progress and report, and stopping requests. Stopping asks for confirmation first, then
 * checks the stop permission, then each selected request's status.
 */
package kd.swc.hsas.formplugin.web.cal.calrequest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsas.formplugin.web.cal.CalPersonAddTest;

class CalRequestListTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run(CalPersonAddTest.data("cal-request.txt"));
    }

    @Test
    void theListCountsTheQueueShowsPlacesAndOpensTheProgress() throws Exception {
        String out = host.run("open hsas_calrequest");
        // One request is queuing and one is being processed; queued request 602 shows its place as
        // 排队中-1.
        assertTrue(out.contains("queuelabel = 排队中的请求：1") && out.contains("callabel = 正在处理中：1"), out);
        assertTrue(out.contains("[cell] id=602 runstatus = 排队中-1") && out.contains("runstatus #4E8FDB"), out);
        // The run-status filter offers only queuing and doing.
        out = host.run("filters runstatus,batchnum");
        assertTrue(out.contains("runstatus=[queuing, doing]"), out);
        // A queued request links to the pre-tax progress of its task 72 and record 502.
        out = host.run("link runstatus 602");
        assertTrue(out.contains("[show] hsas_calprogress (Modal) {calTaskId=72, calRecordId=502, calType=preTaxCal, calCount=5"), out);
        // Request 603 is neither queuing nor doing, so its link opens nothing.
        out = host.run("close", "link runstatus 603");
        assertTrue(!out.contains("[show]"), out);
    }

    @Test
    void stoppingNeedsThePermissionAndOnlyTakesActiveRequests() throws Exception {
        host.run("open hsas_calrequest", "select 602,603");
        String out = host.run("do donothing_stop", "answer Yes");
        assertTrue(out.contains("[confirm] donothing_stop: 终止计算将停止当前计算") && out.contains("[error] 无“计算请求”的“终止”权限，请联系管理员。"), out);
        // With the permission granted, 603 fails the status rule and is named by its number
        // REQ003.
        out = host.run("grant hsas_calrequest 03LUYX=W8VW7 all", "do donothing_stop", "answer Yes");
        assertTrue(out.contains("[saved] hsas_calrequest 602") && out.contains("本次终止计算操作成功0条，失败1条。")
            && out.contains("REQ003：只能对执行状态为“排队中”、“正在处理中”的计算请求数据进行终止。"), out);
        // Request 601 is accepted; the stop also saves calculation person 811 and goes on in the
        // background.
        out = host.run("close", "select 601", "do donothing_stop", "answer Yes");
        assertTrue(out.contains("[saved] hsas_calperson 811") && out.contains("[success] 后台正在进行终止操作"), out);
    }

    @Test
    void theReportOfARequestOpensFromItsRow() throws Exception {
        String out = host.run("open hsas_calrequest", "select 603", "do donothing_viewcalrecord");
        assertTrue(out.contains("[show] hsas_calreport (MainNewTabPage) {calReportId=503}"), out);
    }

    @Test
    void aRollbackProgressOpenedFromItsRowTimesFromTheRecordsStart() throws Exception {
        // Request 604 is a running rollback of record 501. Its progress takes the start time from
        // that record, so the elapsed time is not zero.
        String out = host.run("put hsas_calrequest {\"id\":604,\"runstatus\":\"doing\",\"type\":\"cancel\",\"count\":2,\"caltask\":{\"id\":71},\"calrecord\":{\"id\":501}}",
            "open hsas_calrequest", "link runstatus 604", "click progressbarap");
        assertTrue(out.contains("startTime=2025-01-20 09:00:00") && out.contains("todocount = 2") && !out.contains("耗时：00:00:00"), out);
    }
}

/*
 * Drives the schedule-plan form of the calc task template through scripted host commands and
 * checks the log text each run returns. Every test starts from a freshly opened form with the same
 * start time. Three tests set the repeat fields and read back the built cron expression, its
 * description and the next fire times. The last test seeds a template and two scheduler jobs
 * before pressing execute.
 */
package kd.swc.hsas.formplugin.web.cal.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class CalTaskSchedulePlanTest {
    private HostScript host;

    @BeforeEach
    void open() throws Exception {
        host = new HostScript();
        // The start time fixes the first fire and, for weekly plans, the default weekday, so every
        // expected fire time below follows from it.
        host.run("open hsas_caltasknewtplschplan", "set starttime \"2026-01-05 08:00:00\"");
    }

    @Test
    void dailyAndWeeklyPlansBuildTheCronAndTheNextFireTimes() throws Exception {
        String out = host.run("set ckhour_08 true", "set ckhour_14 true", "get plan");
        assertTrue(out.contains("[value] plan = 0 0 8,14 * * ?") && out.contains("每1天8时,14时重复。"), out);
        // After the start day's 14:00 fire, the next one is 08:00 the following day, so the two
        // appear as neighbouring entries joined by CRLF.
        assertTrue(out.contains("2026-01-05 14:00:00,\r\n2026-01-06 08:00:00"), out);
        out = host.run("set repeatmode w", "set ckmon true", "set ckfri true", "get plan");
        // This cron format counts weekdays from 1 for Sunday, so Monday and Friday become 2,6; the
        // hours ticked in the previous step carry over into the weekly plan.
        assertTrue(out.contains("[value] plan = 0 0 8,14 ? * 2,6") && out.contains("2026-01-09 14:00:00"), out);
    }

    @Test
    void weeklyPlanWithoutAWeekdayFiresOnTheStartWeekdayOnly() throws Exception {
        String out = host.run("set repeatmode w", "get plan");
        // With no weekday ticked, the plan falls back to the start day's weekday (2, Monday), and
        // the same weekday one week later is among the listed fires.
        assertTrue(out.contains("[value] plan = 0 0 8 ? * 2") && out.contains("2026-01-12 08:00:00"), out);
    }

    @Test
    void customCronMustBeValidAndAtLeastMinuteLevel() throws Exception {
        host.run("set repeatmode def");
        // A seconds field of * fires every second, which is finer than the minute level allowed,
        // so the value is refused.
        String out = host.run("set plan \"* * * * * ?\"");
        assertTrue(out.contains("[error] “cron表达式”的周期设置有误，只支持分钟级别的周期。"), out);
        out = host.run("set plan \"0 0 9 x * ?\"");
        assertTrue(out.contains("[error] “cron表达式”设置错误，请修改。"), out);
        // L in the day-of-month field means the month's last day, so the fires land on the last
        // day of each month.
        out = host.run("set plan \"0 0 9 L * ?\"");
        assertTrue(out.contains("2026-01-31 09:00:00,\r\n2026-02-28 09:00:00"), out);
    }

    @Test
    void executeDispatchesAnEnabledJobOnce() throws Exception {
        host.run("put hsas_caltasknewtpl {\"id\":51,\"boid\":51,\"number\":\"TPL001\",\"datastatus\":\"1\",\"enable\":\"1\",\"bsed\":\"2025-01-01\",\"namesample\":\"月薪\"}",
            "put sch_job [{\"id\":61,\"name\":\"创建任务\",\"enable\":true,\"taskclassname\":\"kd.swc.hsas.business.task.CalTaskNewSheduleTask\",\"params\":\"{\\\"swcBizObjId\\\":51}\"},"
                + "{\"id\":62,\"name\":\"停用作业\",\"enable\":false}]");
        // The first execute has no job chosen, and job 62 is disabled, so only an error and a
        // message come back and nothing is dispatched.
        String out = host.run("item toolbarap btnexecute", "set job 62", "item toolbarap btnexecute");
        assertTrue(out.contains("[error] 请选择调度作业。") && out.contains("[message] 调度作业未启用。"), out);
        out = host.run("set job 61", "item toolbarap btnexecute", "sleep 1");
        // Splitting on the dispatch marker yields exactly two pieces only when it occurs once, so
        // a second dispatch would fail the check; the sleep lets the dispatch and its log save
        // finish.
        assertTrue(out.split("\\[job\\] dispatched 61").length == 2 && out.contains("[saved] hsas_caltasknewlog"), out);
    }
}

/*
 * Drives the calculation-task template form by feeding command strings to HostScript and checking
 * the printed text each run returns, with that whole text as every assertion's message. Fresh rows
 * are seeded before each test: organisation 100, two message channels, one message template, two
 * payroll scenes, group rows with their versions, a schedule configuration and templates 51 to 54.
 * The tests cover the notification rows on save, the group and scene pickers tied to the effective
 * date, and manual schedule runs, where templates 52, 53 and 54 each hit their own refusal.
 */
package kd.swc.hsas.formplugin.web.cal.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class CalTaskTemplateTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Group 21's non-current version 211 lists only scene 31, and group 22 first takes effect
        // on 2026-01-01; the picker test relies on both. Template 52 is disabled, 53 starts in
        // 2099, and 54 has no schedule configuration.
        host.run("put bos_user {\"id\":1,\"name\":\"admin\"}",
            "put bos_org {\"id\":100,\"masterid\":100,\"name\":\"总公司\"}",
            "put msg_channel [{\"id\":1,\"number\":\"email\",\"name\":\"邮件\",\"enable\":\"1\"},{\"id\":3,\"number\":\"sysnotice\",\"name\":\"系统公告\",\"enable\":\"1\"}]",
            "put msg_template {\"id\":11,\"name\":\"失败通知\",\"msgtemplate\":\"核算失败\"}",
            "put hsas_payrollscene [{\"id\":31,\"name\":\"月薪\",\"status\":\"C\",\"enable\":\"1\"},{\"id\":32,\"name\":\"年终奖\",\"status\":\"C\",\"enable\":\"1\"}]",
            "put hsas_payrollgrp [{\"id\":21,\"boid\":21,\"name\":\"总部核算组\",\"org\":{\"id\":100},\"status\":\"C\",\"enable\":\"1\",\"iscurrentversion\":\"1\",\"firstbsed\":\"2024-01-01\"},"
                + "{\"id\":211,\"boid\":21,\"name\":\"总部核算组\",\"datastatus\":\"1\",\"iscurrentversion\":\"0\",\"payrollsceneentry\":[{\"payrollscene\":{\"id\":31}}]},"
                + "{\"id\":22,\"boid\":22,\"name\":\"新组\",\"org\":{\"id\":100},\"status\":\"C\",\"enable\":\"1\",\"iscurrentversion\":\"1\",\"firstbsed\":\"2026-01-01\"}]",
            "put hsbp_schconfig {\"id\":41,\"name\":\"每月计划\",\"schedule\":\"plan41\"}",
            "put hsas_caltasknewtpl [{\"id\":51,\"boid\":51,\"number\":\"TPL001\",\"datastatus\":\"1\",\"enable\":\"1\",\"bsed\":\"2025-01-01\",\"namesample\":\"总部-月薪\",\"payrollgrp\":{\"id\":21},\"payrollscene\":{\"id\":31},\"schconfig\":{\"id\":41}},"
                + "{\"id\":52,\"boid\":52,\"number\":\"TPL002\",\"datastatus\":\"1\",\"enable\":\"0\",\"bsed\":\"2025-01-01\",\"schconfig\":{\"id\":41}},"
                + "{\"id\":53,\"boid\":53,\"number\":\"TPL003\",\"datastatus\":\"1\",\"enable\":\"1\",\"bsed\":\"2099-01-01\",\"schconfig\":{\"id\":41}},"
                + "{\"id\":54,\"boid\":54,\"number\":\"TPL004\",\"datastatus\":\"1\",\"enable\":\"1\",\"bsed\":\"2025-01-01\"}]");
    }

    @Test
    void newTemplateGetsItsNotificationRowsAndSavesAfterTheConfirm() throws Exception {
        String out = host.run("open hsas_caltasknewtpl");
        assertTrue(out.contains("[value] expscene[6] = tasknewdatafail") && out.contains("[items] notifyway = [email=邮件]"), out);
        // Set commands take the value first and an optional row index last, so "set notifyobj 0 1"
        // writes 0 into row index 1, which the tip below reports as row 2.
        host.run("set org 100", "set bsed 2025-01-01", "set payrollgrp 21", "set payrollscene 31", "set notifyway email",
            "row entryentity 1", "set notifyobj 0 1");
        out = host.run("do save");
        assertTrue(out.contains("[tip] 单据体第2行：指定通知对象时，必须选择对应的通知模板。"), out);
        host.run("set msgtemplate 11 1");
        // The queued Yes answers the confirm callback_id_before_save_common, and the template is
        // saved only after it.
        out = host.run("do save", "answer Yes");
        assertTrue(out.contains("[confirm] callback_id_before_save_common") && out.contains("[saved] hsas_caltasknewtpl"), out);
        // Reference fields print as the name followed by the id in brackets.
        assertTrue(out.contains("[value] msgtemplate[1] = 失败通知(11)"), out);
    }

    @Test
    void pickersFollowTheEffectiveDateAndTheGroupVersion() throws Exception {
        host.run("open hsas_caltasknewtpl", "set org 100");
        String out = host.run("f7 payrollgrp");
        // Without an effective date the group picker is cancelled before it opens.
        assertTrue(out.contains("[tip] 请先维护“生效日期”的值。") && out.contains("cancelled"), out);
        out = host.run("set bsed 2025-01-01", "f7 payrollgrp", "set payrollgrp 21", "f7 payrollscene");
        // Group 22 is left out because its first effective date, 2026-01-01, is later than
        // 2025-01-01; scene 32 is left out because version 211 of group 21 names only scene 31.
        assertTrue(out.contains("[f7 row] 总部核算组(21)") && !out.contains("新组"), out);
        assertTrue(out.contains("[f7 row] 月薪(31)") && !out.contains("年终奖"), out);
        out = host.run("set payrollscene 31", "set bsed 2025-02-01", "answer Cancel", "get bsed");
        // Changing the date once group and scene are filled asks first, and Cancel puts 2025-01-01
        // back.
        assertTrue(out.contains("[confirm] action_bred_change") && out.contains("[value] bsed = 2025-01-01"), out);
        out = host.run("set bsed 2025-03-01", "answer Yes", "get payrollgrp", "get payrollscene");
        assertTrue(out.contains("payrollgrp = null") && out.contains("payrollscene = null"), out);
    }

    @Test
    void firstEffectiveDateClearsTheGroupAndLetsTheSaveRun() throws Exception {
        // The group is picked before any effective date; setting the date afterwards still clears
        // it, yet the save goes on to its confirm.
        host.run("open hsas_caltasknewtpl", "set org 100", "set payrollgrp 21", "set bsed 2025-01-01");
        String out = host.run("get payrollgrp", "do save");
        assertTrue(out.contains("payrollgrp = null") && out.contains("[confirm] callback_id_before_save_common"), out);
    }

    @Test
    void manualRunCreatesThePayTaskAndItsLog() throws Exception {
        // A manual run needs the whole version chain: group version 212 of group 21, scene version
        // 311 with period type 71 and rule 81, the picker row joining them, a period of type 71
        // open from 2020 to 2099 so it covers the run date, and rule version 82 of rule 81.
        host.run("put hsas_payrollgrpv {\"id\":212,\"boid\":21,\"bsed\":\"2024-01-01\"}",
            "put hsas_payrollscenev {\"id\":311,\"boid\":31,\"periodtype\":{\"id\":71},\"calrule\":{\"id\":81}}",
            "put hsas_payrollscenef7 {\"id\":321,\"payrollgroupv\":{\"id\":212},\"payrollscene\":{\"id\":31},\"payrollscenev\":{\"id\":311}}",
            "put hsbp_calperiod {\"id\":72,\"name\":\"本期\",\"periodtype\":{\"id\":71},\"startdate\":\"2020-01-01\",\"enddate\":\"2099-12-31\"}",
            "put hsas_calrulev {\"id\":82,\"boid\":81,\"bsed\":\"2024-01-01\",\"enable\":\"1\"}");
        String out = host.run("open hsas_caltasknewtpl pk=51", "do donothing_manual", "answer Yes");
        assertTrue(out.contains("[saved] hsas_calpayrolltask") && out.contains("[saved] hsas_caltasknewlog"), out);
        assertTrue(out.contains("[message] 调度作业已执行，请稍后查看核算任务创建日志。"), out);
        out = host.run("do donothing_viewlog");
        // The log list opened from the template holds the one log row just saved.
        assertTrue(out.contains("[list] hsas_caltasknewlog: 1 rows"), out);
    }

    @Test
    void manualRunIsRefusedForDisabledUndatedOrUnscheduledTemplates() throws Exception {
        String out = host.run("open hsas_caltasknewtpl pk=52", "do donothing_manual");
        assertTrue(out.contains("[tip] TPL002：禁用状态不允许手工执行调度计划。"), out);
        out = host.run("open hsas_caltasknewtpl pk=53", "do donothing_manual");
        assertTrue(out.contains("[tip] TPL003：当前日期无可用模板版本。"), out);
        out = host.run("open hsas_caltasknewtpl pk=54", "do donothing_manual");
        assertTrue(out.contains("[error] 调度计划配置的调度计划为空。"), out);
        // Template 54 fails with an error before any confirm is asked.
        assertFalse(out.contains("[confirm]"), out);
    }
}

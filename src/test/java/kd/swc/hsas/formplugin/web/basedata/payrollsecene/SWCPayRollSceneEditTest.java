/*
 * Checks the payroll scene form: its rule groups (add, switch, delete), the picker preconditions
 * and the summary view. Group state is printed as chooseindex, together with the calculation-style
 * entry of the chosen group. Each test starts from the script's data lines, and most then drive
 * one open form through a sequence of commands.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollsecene;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class SWCPayRollSceneEditTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Only the script's put lines are replayed, so each test opens its own form.
        host.run(Files.lines(Paths.get("scripts/payrollscene.txt")).filter(l -> l.startsWith("put ")).toArray(String[]::new));
    }

    @Test
    void ruleGroupsAreAddedSwitchedAndTheLastOneIsKept() throws Exception {
        String out = host.run("open hsas_payrollscene", "set org 100", "set country 1", "do add_salary_cal_cstyle", "pick 41,42");
        // The default group is created with the form, and picking 41 and 42 fills rows 0 and 1 of
        // its style entry.
        assertTrue(out.contains("\"name\":\"默认规则\"") && out.contains("salarycalcstyle[1] = 按日核算(42)"), out);
        out = host.run("do donothing_addgroup", "set name 加班规则", "set index 1", "do donothing_ok");
        // Index 1 is already taken by the default group, so the new group is refused with both a
        // field tip and an error.
        assertTrue(out.contains("[fieldtip] index: 顺序号重复") && out.contains("[error] 顺序号重复，请重新填写。"), out);
        out = host.run("set index 2", "do donothing_ok");
        // With a free index, the new group becomes the chosen one and its style entry starts
        // empty.
        assertTrue(out.contains("chooseindex = 2") && out.contains("[entry] entryentity cleared"), out);
        out = host.run("click rulegroupsap_1");
        // Clicking the first group's label switches back to it and reloads its styles, so row 0
        // shows style 41 again.
        assertTrue(out.contains("chooseindex = 1") && out.contains("salarycalcstyle[0] = 按月核算(41)"), out);
        out = host.run("do donothing_delgroup", "do donothing_delgroup");
        // The first delete removes the chosen group 1 and leaves group 2 chosen. The second delete
        // is refused because one group must always remain.
        assertTrue(out.contains("chooseindex = 2") && out.contains("[tip] 规则分组不允许为空"), out);
    }

    @Test
    void aSavedSceneWithoutTheAttendanceFlagOpens() throws Exception {
        String out = host.run("put hsas_payrollscene {\"id\":620,\"name\":\"季度奖金\"}", "open hsas_payrollscene pk=620 status=VIEW");
        // The stored scene has no isenableatt value at all. The VIEW open still succeeds and hides
        // that field.
        assertTrue(out.contains("[open] hsas_payrollscene (VIEW, id 620)") && out.contains("[visible] isenableatt = false"), out);
    }

    @Test
    void pickersNeedTheOrgAndCurrentCalculationTakesTheBuiltInScheme() throws Exception {
        String out = host.run("open hsas_payrollscene", "do add_salary_cal_cstyle", "set aftercaltype 1");
        // With no org set, the style picker is cancelled with a tip.
        assertTrue(out.contains("[tip] 请先维护业务单元。") && out.contains("add_salary_cal_cstyle cancelled"), out);
        // Setting aftercaltype to 1 fills the scheme with the built-in one and locks it.
        assertTrue(out.contains("schemeaftercal = 内置方案(90)") && out.contains("[enable] schemeaftercal = false"), out);
    }

    @Test
    void summaryShowsItsSixFields() throws Exception {
        String out = host.run("open hsas_payrollscene_summary pk=500");
        assertTrue(out.contains("[summary] name: 月度核算; number: PS01; createtime: 2025-01-02; status: C; enable: 1; ismodify: null"), out);
    }
}

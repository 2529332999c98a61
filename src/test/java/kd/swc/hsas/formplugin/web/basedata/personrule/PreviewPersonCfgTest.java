/*
 * Tests the trial-run setup form. A payroll group, a scene and a period are chosen, each picker
 * narrowed by the previous choice, and confirm then lists the salary files that fit the chosen
 * scene's rule style and the period. Each test starts from the same linked data of groups, scenes,
 * their versions, scene-picker rows and salary files. Rows must be complete before confirm.
 * Changing the group clears the choices made after it.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class PreviewPersonCfgTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Scene 61 is enabled, with period type 71 and one group using style 81, while scene 63 is
        // disabled. Group version 511 links to scene 61 in row 55 and to scene 63 in row 56, and
        // version 521 links to scene 61 in row 57. Files 31 and 32 are in group 51 with styles 81
        // and 82, and file 33 is in group 52.
        host.run("grant hsas_payrollgrp 47150e89000000ac all",
            "put hsbp_calperiod [{\"id\":91,\"name\":\"一月\",\"periodtype\":{\"id\":71},\"perioddate\":\"2025-01-31\",\"periodyear\":\"2025-01-01\"},{\"id\":92,\"name\":\"一季度\",\"periodtype\":{\"id\":72}}]",
            "put hsas_payrollscene [{\"id\":63,\"enable\":\"0\"},{\"id\":61,\"name\":\"月度\",\"enable\":\"1\",\"periodtype\":{\"id\":71},\"groupcontent\":\"[{\\\"index\\\":1,\\\"rules\\\":[{\\\"calcstyle\\\":81,\\\"attachcondition\\\":\\\"0\\\",\\\"bizItems\\\":[]}]}]\"}]",
            "put hsas_payrollgrp [{\"id\":51,\"name\":\"总部\"},{\"id\":52,\"name\":\"分部\"}]",
            "put hsas_payrollscenev [{\"id\":62,\"boid\":61,\"periodtype\":{\"id\":71}},{\"id\":64,\"boid\":63}]",
            "put hsas_payrollgrpv [{\"id\":511,\"boid\":51,\"bsed\":\"2024-01-01\"},{\"id\":521,\"boid\":52,\"bsed\":\"2024-01-01\"}]",
            "put hsas_payrollscenef7 [{\"id\":55,\"payrollgroupv\":{\"id\":511},\"payrollscene\":{\"id\":61},\"payrollscenev\":{\"id\":62}},"
                + "{\"id\":56,\"payrollgroupv\":{\"id\":511},\"payrollscene\":{\"id\":63},\"payrollscenev\":{\"id\":64}},"
                + "{\"id\":57,\"payrollgroupv\":{\"id\":521},\"payrollscene\":{\"id\":61},\"payrollscenev\":{\"id\":62}}]",
            "put hsas_salaryfile [{\"id\":31,\"payrollgroup\":{\"id\":51},\"salarycalcstyle\":{\"id\":81},\"status\":\"C\"},"
                + "{\"id\":32,\"payrollgroup\":{\"id\":51},\"salarycalcstyle\":{\"id\":82},\"status\":\"C\"},{\"id\":33,\"payrollgroup\":{\"id\":52},\"salarycalcstyle\":{\"id\":81},\"status\":\"C\"}]",
            "put hsas_calpersonprerunnew [{\"id\":31,\"name\":\"张三\"},{\"id\":32,\"name\":\"李四\"},{\"id\":33,\"name\":\"王五\"}]",
            "open hsas_previewpersoncfg");
    }

    @Test
    void trialRunListsTheGroupsPersonsOfTheRulesStyle() throws Exception {
        String out = host.run("set payrollgroup 51", "f7 payrollscene", "pick 55", "f7 period");
        // The picker filters by group version 511 and enabled scenes, which leaves only row 55.
        assertTrue(out.contains("[list] hsas_payrollscenef7: 1 rows where [payrollgroupv = 511, payrollscene.enable = '1']")
            && out.contains("[row] id=55 ") && !out.contains("[row] id=56") && !out.contains("[row] id=57"), out);
        // Picking 55 fills the style from the scene's rule. The period picker filters by the
        // scene's period type 71, so period 92 of type 72 is left out.
        assertTrue(out.contains("[show] hsas_payrollscenef7 (Modal) {payRollGrpId=51") && out.contains("salarycalcstyle[0] = (81)")
            && out.contains("[f7] period on hsbp_calperiod filters [periodtype.id = 71]") && !out.contains("一季度"), out);
        out = host.run("set period 91", "do donothing_confirm");
        // Only file 31 is both in group 51 and of style 81.
        assertTrue(out.contains("[list] hsas_calpersonprerunnew: 1 rows where [id in [31]]"), out);
    }

    @Test
    void trialRunKeepsTheFilesOfTheRuleInForceInThePeriod() throws Exception {
        // Template for a salary file in group 51 with style 81. The id, number and bsled are
        // filled in for each file.
        String file = "{\"id\":%d,\"number\":\"%s\",\"payrollgroup\":{\"id\":51},\"salarycalcstyle\":{\"id\":81},\"status\":\"C\",\"bsled\":%s}";
        String out = host.run("put hsas_salaryfile [" + String.format(file, 31, "SF1", "null") + "," + String.format(file, 34, "SF1", "\"2025-01-31\"")
            + "," + String.format(file, 35, "SF2", "null") + "]", "put hsbp_calperiod [{\"id\":93,\"periodtype\":{\"id\":71},\"startdate\":\"2025-02-01\","
            + "\"enddate\":\"2025-02-28\",\"perioddate\":\"2025-02-28\",\"periodyear\":\"2025-01-01\"}]", "close",
            "open hsas_previewpersoncfg rulecontent='{\"conditionList\":[{\"param\":\"hsas_salaryfile.number\",\"comparisonOpt\":\"like\",\"value\":\"SF1\"}]}'",
            "set payrollgroup 51", "f7 payrollscene", "pick 55", "set period 93", "do donothing_confirm");
        // File 35 fails the SF1 rule, and file 34's bsled ends before period 93 starts, which
        // leaves file 31, whose bsled is null.
        assertTrue(out.contains("[list] hsas_calpersonprerunnew: 1 rows where [id in [31]]"), out);
    }

    @Test
    void rowsMustExistAndAConditionRowNeedsItsItems() throws Exception {
        // Confirming with no rows gives the required-row tip.
        assertTrue(host.run("do donothing_confirm").contains("[tip] 常用筛选必填，请至少填写一行数据。"));
        host.run("set payrollgroup 51", "f7 payrollscene", "pick 55", "set period 91");
        String out = host.run("set attachcondition 1 0", "do donothing_confirm");
        // Row 0 has attachcondition 1 but no business items, so confirm stops with a tip for row 1
        // and no form is shown.
        assertTrue(out.contains("[tip] 常用筛选第1行业务项目不允许为空。") && !out.contains("[show]"), out);
        out = host.run("set payrollgroup 52");
        // Changing the group clears the scene and the period that depended on it.
        assertTrue(out.contains("[value] payrollscene = null") && out.contains("[value] period = null"), out);
    }
}

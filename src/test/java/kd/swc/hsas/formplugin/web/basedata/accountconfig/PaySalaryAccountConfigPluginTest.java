/*
 * Drives the pay account configuration form through HostScript, with data loaded from the put
 * lines of scripts/accountconfig.txt. The tests cover default rules, the save checks, the
 * country-change confirm, audit replacement and special rules. Several commands stop at a confirm,
 * and the following answer or click decides the outcome, so the commands must be sent in that
 * order.
 */
package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class PaySalaryAccountConfigPluginTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Only lines that begin with "put " are run, so the script can hold other commands that
        // this setup skips.
        host.run(Files.lines(Paths.get("scripts/accountconfig.txt")).filter(l -> l.startsWith("put ")).toArray(String[]::new));
    }

    @Test
    void defaultRuleIsChosenFromTheListAndAFixedAmountAddsAProportionRow() throws Exception {
        // A rule row needs a country first. Once org 100 and country 1 are set, picking item 21
        // fills the row's display, and payment way 1 adds a second row with a proportion of 100.
        String out = host.run("open hsas_payaccountcfg", "do newentry");
        assertTrue(out.contains("[tip] 请先维护国家/地区。") && out.contains("newentry cancelled"), out);
        out = host.run("set useorg 100", "set country 1", "do newentry", "row opentryentity 0", "set opsalaryitemshow 1 0", "pick 21",
            "set oppaymentway 1 0");
        assertTrue(out.contains("oppayrollacrelationshow[0] = 0") && out.contains("opsalaryitemdata[0] = 基本工资(21)"), out);
        assertTrue(out.contains("opentryentity row 1 added") && out.contains("oppayscale[1] = 100"), out);
        // Saving without a rule for the remaining items stops at a confirm, and answering Yes
        // saves the config.
        out = host.run("do save");
        assertTrue(out.contains("[confirm] call_back_check_data: 默认规则设置中未对“其他”实发项目进行设置") && !out.contains("[saved]"), out);
        assertTrue(host.run("answer Yes").contains("[saved] hsas_payaccountcfg"));
    }

    @Test
    void saveNeedsRulesAndCountryChangeAsksFirst() throws Exception {
        String out = host.run("open hsas_payaccountcfg", "do save");
        assertTrue(out.contains("[tip] 请设置发放规则。"), out);
        host.run("close");
        // Deleting both rows of config 601 leaves no default rule, so save asks first. Changing to
        // country 2 warns that the rules will be cleared, and Cancel keeps country 1.
        out = host.run("open hsas_payaccountcfg pk=601", "do newentry", "selectrows opentryentity 0,1", "do deleteentry", "do save");
        assertTrue(out.contains("[confirm] call_back_check_data: 未设置默认规则，请确保特殊规则已包含所有人员。"), out);
        out = host.run("set country 2", "answer Cancel", "get country");
        assertTrue(out.contains("切换后将清空已配置的默认规则和特殊规则") && out.contains("country = 中国(1)"), out);
    }

    @Test
    void specialRuleTextIsReadableAndAuditReplacesTheOtherConfig() throws Exception {
        // The special rule's scope reads as text with its conditions joined. Auditing 601 asks to
        // replace the org's other audited config, and OK disables config 600.
        String out = host.run("open hsas_payaccountcfg pk=601", "get empscope 0", "do audit");
        assertTrue(out.contains("empscope = 行政组织 = 研发部 或 工号 in E001,E002"), out);
        assertTrue(out.contains("context=总公司（中国）：下存在已审核且可用数据，是否替换？") && out.contains("audit cancelled"), out);
        out = host.run("click btnok", "open hsas_payaccountcfg pk=600", "get enable");
        assertTrue(out.contains("operation] audit done") && out.contains("enable = 0"), out);
    }

    @Test
    void aSpecialRuleIsAddedInItsDialogAndSavedWithItsPayRows() throws Exception {
        // The filter grid sets the scope to payroll group A, and the new row pays item 22. After
        // the save, the second special row reopens marked as modified at seq 1.
        host.run("open hsas_payaccountcfg pk=601", "do add_special",
            "filtergrid filtergridap {\"filterRow\":[{\"fieldName\":\"payrollgroup.name\",\"compareType\":\"=\",\"value\":[{\"value\":\"核算组A\"}]}]}",
            "do newentry", "row opentryentity 0", "set opsalaryitemshow 1 0", "pick 22");
        String out = host.run("click btnok", "get empscope 1", "do save", "close", "open hsas_payaccountcfg pk=601",
            "row specialentryentity 1", "do donothing_check");
        assertTrue(out.contains("[value] empscope = 薪资核算组 = 核算组A") && out.contains("[saved] hsas_payaccountcfg 601"), out);
        assertTrue(out.contains("seq=1, isModify=true}") && out.contains("opsalaryitemdata[0] = 年终奖(22)"), out);
    }
}

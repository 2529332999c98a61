/*
 * Tests the rule form for calculation lists. The rule lives in a custom control, which gets its
 * JSON through setValue. The form renders the rule as text on save, passes it unsaved to a trial
 * run, and validates rows and logic before either action. Each test opens a new form on shared
 * rule-object, field and payroll-group data, and most reuse RULE or variants made by string
 * replacement.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class CalListRuleEditTest {
    /**
     * Two conditions: row 1 matches the file number with like SF, and row 2 puts the payroll group
     * in 51 and 52, with names for display. The logic refers to rows by their numbers.
     */
    private static final String RULE = "{\"conditionList\":[{\"param\":\"hsas_salaryfile.number\",\"paramName\":\"档案编号\",\"comparisonOpt\":\"like\",\"value\":\"SF\"},"
        + "{\"param\":\"hsas_salaryfile.payrollgroup\",\"paramName\":\"核算组\",\"comparisonOpt\":\"in\",\"value\":\"51,52\",\"valueText\":\"总部,分部\"}],\"conditionExpressStr\":\"1 OR 2\"}";

    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Fields 11 and 13 are used by rules. Field 14 is not, so its param is expected to be
        // missing from the control.
        host.run("put hsbs_perruleobj [{\"id\":1,\"number\":\"hsas_salaryfile\",\"name\":\"薪资档案\"}]",
            "put hsbs_callistfieldcfg [{\"id\":11,\"number\":\"number\",\"name\":\"档案编号\",\"type\":\"string\",\"isusedbyrule\":true,\"perruleobj\":{\"id\":1}},"
                + "{\"id\":13,\"number\":\"payrollgroup\",\"name\":\"核算组\",\"type\":\"dynamicobject\",\"isusedbyrule\":true,\"perruleobj\":{\"id\":1}},"
                + "{\"id\":14,\"number\":\"bsed\",\"name\":\"生效日期\",\"type\":\"date\",\"isusedbyrule\":false,\"perruleobj\":{\"id\":1}}]",
            "put hsas_payrollgrp [{\"id\":51,\"number\":\"G01\",\"name\":\"总部\",\"status\":\"C\",\"enable\":\"1\"},{\"id\":52,\"number\":\"G02\",\"name\":\"分部\",\"status\":\"C\",\"enable\":\"1\"}]");
    }

    @Test
    void ruleIsEditedInTheControlAndSaved() throws Exception {
        String out = host.run("open hsas_callistrule");
        // The control offers only rule fields, the page is in EDIT and a prerun item is added.
        assertTrue(out.contains("id=hsas_salaryfile.payrollgroup") && !out.contains("hsas_salaryfile.bsed")
            && out.contains("pageState=EDIT") && out.contains("added {key=prerun, name=名单试运行"), out);
        out = host.run("custom customcontrolap openParamF7 {\"entityNumber\":\"hsas_salaryfile.payrollgroup\",\"index\":\"2\",\"isMulti\":\"true\"}", "pick 51,52");
        // The group picker lists only audited, enabled groups. The picked ids come back with their
        // numbers, their names and the index from the request.
        assertTrue(out.contains("[list] hsas_payrollgrp: 2 rows where [status = 'C', enable = '1']")
            && out.contains("paramValue={idList=[51, 52], numberList=[G01, G02], index=2, nameList=[总部, 分部]}"), out);
        out = host.run("set number R01", "custom customcontrolap setValue " + RULE, "do save");
        // On save, the rule is rendered as numbered rows in words, followed by the logic
        // expression.
        assertTrue(out.contains("[value] rulecontentshow = 1.档案编号 包含 SF; 2.核算组 等于任意一个 总部,分部; 1 OR 2")
            && out.contains("[saved] hsas_callistrule"), out);
    }

    @Test
    void trialRunGetsTheUnsavedRule() throws Exception {
        String out = host.run("open hsas_callistrule", "custom customcontrolap setValue " + RULE, "do donothing_prerun");
        // The trial run passes the control's rule content to the preview form and does not save.
        assertTrue(out.contains("[show] hsas_previewpersoncfg (Modal) {rulecontent={\"conditionList\"") && !out.contains("[saved]"), out);
    }

    @Test
    void aRowWithoutItsValueStopsTheSave() throws Exception {
        String out = host.run("open hsas_callistrule", "custom customcontrolap setValue " + RULE.replace("51,52", ""), "do save");
        // Removing 51,52 leaves row 2 with no value, so the save is cancelled with an error naming
        // row 2.
        assertTrue(out.contains("[error] 第2行条件：比较值不能为空。") && out.contains("save cancelled") && !out.contains("[saved]"), out);
    }

    @Test
    void severalMistakesOpenTheResultForm() throws Exception {
        String out = host.run("open hsas_callistrule",
            "custom customcontrolap setValue " + RULE.replace("\"like\"", "\"\"").replace("1 OR 2", "1 OR"), "do donothing_prerun");
        // An empty operator in row 1 and a logic string that ends in OR are gathered into the
        // result form. The preview is not opened.
        assertTrue(out.contains("[show] hsbp_operationresult") && out.contains("第1行条件：判断条件不能为空。")
            && out.contains("条件逻辑格式不正确。") && !out.contains("hsas_previewpersoncfg"), out);
        // An empty JSON object leaves no conditions, which the save refuses.
        assertTrue(host.run("close", "custom customcontrolap setValue {}", "do save").contains("[error] 请至少设置一行条件。"));
    }

    @Test
    void theLogicViewRefusesARowThatIsNotThere() throws Exception {
        String out = host.run("open hsas_callistrule", "custom customcontrolap setValue " + RULE.replace("1 OR 2", "1 OR 3"),
            "custom customcontrolap openExpressView");
        // The logic refers to row 3 when there are only two rows, so it is refused before the
        // logic view opens.
        assertTrue(out.contains("[error] 条件逻辑中的条件3不存在。") && !out.contains("hsbp_ruleexpressview"), out);
    }
}

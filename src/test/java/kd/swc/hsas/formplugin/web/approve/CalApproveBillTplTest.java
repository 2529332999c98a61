/*
 * Drives the approval-bill template wizard through HostScript command lines and checks the text
 * the host echoes back. Before each test, data() builds a fresh host and replays only the put and
 * grant lines of scripts/approve-tpl.txt, so the records and grants it seeds exist but none of its
 * other steps have run. The helper twoViews opens a new template, walks it to page three and adds
 * two views, and the tests then chain further commands onto that same open form. The order of run
 * calls therefore matters: each command acts on whatever page, rows and selection the earlier ones
 * left.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.swc.hsas.formplugin.HostScript;

/** The approval-bill template wizard, driven as scripts/approve-tpl.txt does, on its data. */
class CalApproveBillTplTest {
    /**
     * A new instance is built for every test, and all run calls within one test continue the same
     * session, so form state carries over from one call to the next.
     */
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Only lines starting with put or grant are replayed, which seeds records and permissions;
        // lines such as open or set are skipped so that each test opens its own form.
        for (String line : Files.readAllLines(Paths.get("scripts/approve-tpl.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("put ") || line.startsWith("grant ")) {
                host.run(line);
            }
        }
    }

    /** Opens a new template on page three with two views added; returns their tree node ids. */
    private String[] twoViews() throws Exception {
        // Two next-page steps move the wizard from page one to page three, where the views are
        // added.
        host.run("open hsas_approvebilltpl", "set number TPL09", "set name 季度审批模板", "do donothing_nextpage",
            "do donothing_nextpage");
        // Each view is added by clicking buttonap, filling the dialog and confirming with
        // saveinput; the paydetail labels are stored as codes, which the save test checks as
        // payee,netsalary for the first view.
        String out = host.run("click buttonap", "set schemename 工资明细", "set referreport 3", "set paydetail 收款人,实发金额",
            "do saveinput", "click buttonap", "set schemename 发放汇总", "set referreport 3", "set paydetail 银行账号", "do saveinput");
        // The pattern expects both tree nodes on consecutive lines in the order they were added,
        // the second indented by two spaces; if the echo layout changes, find() fails and the
        // assertion message carries the whole output.
        Matcher ids = Pattern.compile("\\[tree\\] (\\d+) 工资明细\n  \\[tree\\] (\\d+) 发放汇总").matcher(out);
        assertTrue(ids.find(), out);
        // Group 1 is the first view's node id and group 2 the second's; later tests check and
        // rename nodes by these ids.
        return new String[] {ids.group(1), ids.group(2)};
    }

    @Test
    void aTemplateIsDesignedThroughTheWizardAndSaved() throws Exception {
        String[] views = twoViews();
        // Checking both views and clicking btn_add puts them into the default rule, which is why
        // this save passes the rule check that fails in the save test.
        host.run("check schemetreeviewap " + views[0] + "," + views[1], "click btn_add");
        String out = host.run("do saveandview");
        assertTrue(out.contains("[visible] tbmain = true") && out.contains("[operation] saveandview done"), out);
        // (?s) lets .* cross newlines, so replaceAll reduces the whole output to the digits of the
        // greedy last [saved] line; if there is no match the output stays unchanged and
        // Long.valueOf throws.
        DynamicObject saved = Store.get("hsas_approvebilltpl", Long.valueOf(out.replaceAll("(?s).*\\[saved\\] hsas_approvebilltpl (\\d+).*", "$1")));
        assertTrue(saved.getBoolean("iseffect"));
        // One scheme entry is expected for each view added in twoViews.
        assertEquals(2, saved.getDynamicObjectCollection("schemeentryentity").size());
        assertEquals("payee,netsalary", saved.getDynamicObjectCollection("schemeentryentity").get(0).getString("approvepaydetail"));
        // Default rule rows follow the order in which the views were checked, so row 1 holds the
        // second view's node id.
        assertEquals(views[1], saved.getDynamicObjectCollection("defaultruleentity").get(1).getString("defaultschemeentry"));
    }

    @Test
    void pageOneRefusesANumberOrNameTakenByAnotherTemplate() throws Exception {
        // TPL01 is already taken by another template, so the number check cancels the page change.
        String out = host.run("open hsas_approvebilltpl", "set number TPL01", "set name 新模板", "do donothing_nextpage");
        assertTrue(out.contains("[error] “编码”已存在，请修改。") && out.contains("donothing_nextpage cancelled"), out);
        // Once the number is free, the duplicate name alone is still enough to cancel the step.
        out = host.run("set number TPL09", "set name 月度审批模板", "do donothing_nextpage");
        assertTrue(out.contains("[error] “名称”已存在，请修改。") && out.contains("donothing_nextpage cancelled"), out);
        // Moving forward and then back sets curpage to 2 and then 1 and hides lastpage again;
        // endsWith requires those three echoes to be the last lines of the output.
        out = host.run("set name 新模板", "do donothing_nextpage", "do donothing_lastpage");
        assertTrue(out.contains("[value] curpage = 2") && out.endsWith("[value] curpage = 1\n  [visible] lastpage = false\n  [operation] donothing_lastpage done"), out);
    }

    @Test
    void overviewRowsNeedAKnownFieldUniqueNamesAndSumsOnlyOfNumbers() throws Exception {
        // The trailing 3 in each set targets row index 3, the row that newoverview added; the page
        // check later reports it as the fourth row.
        host.run("open hsas_approvebilltpl", "set number TPL09", "set name 新模板", "do donothing_nextpage", "do newoverview", "set datasource 2 3");
        // A field name that matches no known field cancels the refresh.
        String out = host.run("set fieldvalue 年终奖 3");
        assertTrue(out.contains("[error] 请输入正确的取值字段。") && out.contains("refresh cancelled"), out);
        // 工号 maps to selectfield other_empnumber, and because it is not an amount or number field,
        // valuetype 3 is rejected and the value is cleared to null.
        out = host.run("set fieldvalue 工号 3", "set valuetype 3 3", "get valuetype 3");
        assertTrue(out.contains("[value] selectfield[3] = other_empnumber") && out.endsWith("[value] valuetype = null"), out);
        assertTrue(out.contains("[error] 只有“金额”或“数值”类型的字段才能选择取合计值或取平均值。"), out);
        // 总薪资 is already the display name of another row, so this duplicate is refused.
        out = host.run("set displayname 总薪资 3");
        assertTrue(out.contains("[error] 显示名称不可重复。"), out);
        // Leaving the page checks required cells; row 3's valuetype was cleared above, so the step
        // is cancelled.
        out = host.run("do donothing_nextpage");
        assertTrue(out.contains("[error] 请填写“审批概览字段设置.取值方式”第4行。") && out.contains("cancelled"), out);
        // Of rows 0 and 3, only row 3 is deleted; preset row 0 raises a tip, and the operation
        // still reports as cancelled.
        out = host.run("selectrows overviewentryentity 0,3", "do deleteoverview");
        assertTrue(out.contains("overviewentryentity rows [3] deleted") && out.contains("[tip] 系统预置数据不允许删除。")
            && out.contains("deleteoverview cancelled"), out);
    }

    @Test
    void saveNeedsAViewAndARuleAndAsksWhenNoDefaultRule() throws Exception {
        // This reaches page three without adding any view.
        host.run("open hsas_approvebilltpl", "set number TPL09", "set name 新模板", "do donothing_nextpage", "do donothing_nextpage");
        // The first save check requires at least one view.
        assertTrue(host.run("do saveandview").contains("[error] 请设置至少一个审批视图。"));
        // Closing the form asks for confirmation; answering Yes lets twoViews open a new form.
        host.run("close", "answer Yes");
        String[] views = twoViews();
        // With views present, saving still fails while no display rule exists.
        assertTrue(host.run("do saveandview").contains("[error] 请设置审批流程视图显示规则。"));
        // This adds a special rule filtered on position, gives the first view to approvers and
        // saves it; no agent view is chosen, and the echo shows the agent setting following the
        // approver's.
        String out = host.run("do addspecialentry", "filtergrid filtergridap {\"filterRow\":[{\"fieldName\":\"position.name\",\"compareType\":\"in\","
            + "\"value\":[{\"value\":\"经理\"}]}]}", "do donothing_nextpage", "check apvtreeviewap " + views[0], "click btn_apv_add",
            "do saveselect", "do saveandview");
        assertTrue(out.contains("[value] conditiontxt[0] = 岗位 in 经理") && out.contains("[value] agentschemeset[0] = 与审批人一致"), out);
        // Once a special rule exists, the save stops at a defaultEntryCheck confirmation because
        // no default rule was set, and nothing is saved before it is answered.
        assertTrue(out.contains("[confirm] defaultEntryCheck: 您未对审批视图的默认显示规则进行设置") && !out.contains("[saved]"), out);
        // Answering Yes accepts saving without a default rule.
        out = host.run("answer Yes");
        assertTrue(out.contains("[saved] hsas_approvebilltpl") && out.contains("saveandview done"), out);
    }

    @Test
    void specialRuleNeedsAConditionAndItsViewsAndFollowsARenamedOrDeletedView() throws Exception {
        String[] views = twoViews();
        // Both views go into the default rule first, so that the later deletion has default rows
        // to remove.
        host.run("check schemetreeviewap " + views[0] + "," + views[1], "click btn_add");
        // Going to the next page with no condition set is refused; the filter grid echo lists the
        // columns on offer.
        String out = host.run("do addspecialentry", "do donothing_nextpage");
        assertTrue(out.contains("[filter] filtergridap columns [adminorg.name 行政组织, position.name 岗位, hrpi_empjobrel.joblevel.name 职级,")
            && out.contains("[error] 请先设置条件。"), out);
        // The first saveselect runs before any approver view is checked and gives the approver
        // error; the second uses radiogroupfield 2, which also requires agent views.
        out = host.run("filtergrid filtergridap {\"filterRow\":[{\"fieldName\":\"adminorg.name\",\"compareType\":\"in\",\"value\":[{\"value\":\"研发部\"}]}]}",
            "do donothing_nextpage", "do saveselect", "check apvtreeviewap " + views[1], "click btn_apv_add", "set radiogroupfield 2", "do saveselect");
        assertTrue(out.contains("[error] 请选择需要显示的审批人视图。") && out.contains("[error] 请选择代办人审批时需要显示的视图。"), out);
        // With an agent view picked, the rule row shows the second view for approvers and the
        // first view for agents.
        out = host.run("check agetreeviewap " + views[0], "click btn_age_add", "do saveselect");
        assertTrue(out.contains("[value] approveschemeset[0] = 发放汇总") && out.contains("[value] agentschemeset[0] = 工资明细"), out);
        // Renaming the first view through its card also updates the rows that refer to it, namely
        // the default rule row and the special rule's agent setting.
        out = host.run("node schemetreeviewap " + views[0], "click editcard", "set schemename 工资明细表", "do saveinput",
            "get defaultschemename 0", "get agentschemeset 0");
        assertTrue(out.contains("[value] defaultschemename = 工资明细表") && out.endsWith("[value] agentschemeset = 工资明细表"), out);
        // Deleting the second view removes its scheme row, its default rule row, the special
        // rule's approver line that used it and that rule's row.
        out = host.run("node schemetreeviewap " + views[1], "click deletecard");
        assertTrue(out.contains("schemeentryentity rows [1] deleted") && out.contains("defaultruleentity rows [1] deleted")
            && out.contains("approvespecialruleentity rows [0] deleted") && out.contains("specialentryentity rows [0] deleted"), out);
    }

    @Test
    void editingASpecialRuleReplacesItsViewLines() throws Exception {
        String[] views = twoViews();
        // This creates a special rule with a not-in condition that gives only the first view to
        // approvers.
        host.run("do addspecialentry", "filtergrid filtergridap {\"filterRow\":[{\"fieldName\":\"position.name\",\"compareType\":\"not in\","
            + "\"value\":[{\"value\":\"经理\"}]}]}", "do donothing_nextpage", "check apvtreeviewap " + views[0], "click btn_apv_add", "do saveselect");
        // Reopening the rule fills in its approver view; because it has no agent views, the agent
        // panel is not shown.
        String out = host.run("do editspecialrule", "do donothing_nextpage");
        assertTrue(out.contains("[value] apvspecialschename[0] = 工资明细") && !out.contains("ageflexpanelap = true"), out);
        // Saving after adding the second view clears the old view lines and adds them again,
        // giving rows 0 and 1 with no duplicate row 2.
        out = host.run("check apvtreeviewap " + views[1], "click btn_apv_add", "do saveselect");
        assertTrue(out.contains("approvespecialruleentity cleared") && out.contains("approvespecialruleentity row 1 added")
            && !out.contains("approvespecialruleentity row 2 added"), out);
        // Both view names are joined with a full-width semicolon, and the edit leaves the
        // condition text unchanged.
        out = host.run("get approveschemeset 0", "get conditiontxt 0");
        assertTrue(out.contains("= 工资明细；发放汇总") && out.endsWith("= 岗位 not in 经理"), out);
    }

    @Test
    void summaryShowsTheTemplatesSixFields() throws Exception {
        // The summary echoes the six fields in a fixed order on one line, so a single contains
        // check matches all of them.
        String out = host.run("open hsas_approvebilltpl_summary pk=302");
        assertTrue(out.contains("[summary] name: 共享审批模板; number: TPL02; issharescheme: true; createtime: 2025-03-01; status: C; enable: 1"), out);
    }
}

/*
 * Drives the payroll workbench and its panels through HostScript, loading data from
 * scripts/calplatform.txt where only put and grant lines are kept. The data helper also drops
 * every line containing a given text, so the default build leaves out the lines holding
 * 2B+P=Q5GPS2Z, and single tests rebuild the host without a grant or a table to reach a refusal or
 * an empty case. Each test opens pages, focuses one, sets filters and clicks, then checks tab
 * switches, filter values and picker filters, default settings, task cards and paging, empty
 * panels, quick create, and the salary chart with its settings.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** The payroll workbench on the data of scripts/calplatform.txt (its puts and grants, quick-create aside). */
class CalPlatformTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        // Lines containing this text are skipped, so quick create starts without that grant; the
        // two quick-create tests grant it back by hand.
        host = data("2B+P=Q5GPS2Z");
    }

    /**
     * Reads the script by a relative path, so tests must run from the project root; lines other
     * than put and grant, such as opens and clicks, are ignored, and a line is also dropped when
     * leftOut appears anywhere in it.
     */
    private static HostScript data(String leftOut) throws Exception {
        HostScript script = new HostScript();
        script.run(Files.readAllLines(Paths.get("scripts/calplatform.txt")).stream()
            .filter(l -> (l.startsWith("put ") || l.startsWith("grant ")) && !l.contains(leftOut)).toArray(String[]::new));
        return script;
    }

    @Test
    void workbenchHidesSchemeTabsAndFillsTheFiltersOfTheChosenTab() throws Exception {
        String out = host.run("open hsas_calplatform");
        // A freshly opened workbench hides result analysis and loads the salary calendar into its
        // container.
        assertTrue(out.contains("[visible] btn_resultanalysis = false") && out.contains("[show] hsas_salarycalendar (InContainer)"), out);
        out = host.run("focus hsas_calplatform", "click btn_statustrack");
        // endsWith checks that restyling the result analysis button is the last thing the click
        // prints.
        assertTrue(out.contains("[tab] tabap tabpageap1") && out.endsWith("[control] btn_resultanalysis {\"bc\":\"#FFFFFF\",\"fc\":\"#666666\"}"), out);
        out = host.run("focus hsas_calplatform", "get payrollgroup", "get payrollscene", "get calperiod", "f7 payrollgroup", "f7 payrollscene");
        assertTrue(out.contains("payrollgroup = 总部核算组(21)") && out.contains("payrollscene = 月度核算(31)") && out.contains("calperiod = 2025-12(43)"), out);
        // The group picker filters on organisation 100 plus audited and enabled status, so the
        // unaudited group is absent; the scene picker narrows to scenes 31 and 32 of that
        // organisation.
        assertTrue(out.contains("filters [org.id in [100], status = 'C', enable = '1']") && !out.contains("未审核组"), out);
        assertTrue(out.contains("filters [id in [31, 32], org.id in [100]]") && !out.contains("分公司核算"), out);
    }

    @Test
    void defaultSettingsShowTheUsersSchemeRowsAndSaveThemForTheWorkbench() throws Exception {
        host.run("open hsas_calplatform", "focus hsas_calplatform");
        String out = host.run("click defaultconfig");
        // Row 0 is tab type 1 and row 2 tab type 3, and row 2 starts hidden.
        assertTrue(out.contains("[value] tabtype[0] = 1") && out.contains("[value] payrollscene[1] = 月度核算(31)")
            && out.contains("[value] calperiodscheme[1] = pre") && out.contains("[value] tabtype[2] = 3") && !out.contains("isshow[2] = true"), out);
        out = host.run("set isshow true 2", "set payrollscene 32 1", "click btnok", "open hsas_calplatform", "focus hsas_calplatform",
            "click btn_statustrack");
        // After the scheme is saved as row 51 and the dialog closes, a reopened workbench shows
        // result analysis and fills scene 32 from row 1; the exact text with its line breaks also
        // checks that period 43 is set right after the scene and before the control styling.
        assertTrue(out.contains("[saved] hsas_calplatformscheme 51") && out.contains("[close] hsas_calplatformscheme")
            && !out.contains("btn_resultanalysis = false") && out.contains("[value] payrollscene = 补发核算(32)\n  [value] calperiod = 2025-12(43)\n  [control]"), out);
    }

    @Test
    void defaultSettingsOfferOnlyTheScenesOfTheRowsGroup() throws Exception {
        host.run("open hsas_calplatform", "focus hsas_calplatform", "click defaultconfig");
        String out = host.run("f7 payrollscene 1", "f7 payrollscene 0");
        // Row 1 has a group, so its scene picker keeps scenes 31 and 32; row 0 has none, so its
        // picker is cancelled with a tip.
        assertTrue(out.contains("filters [id in [31, 32]]") && !out.contains("分公司核算"), out);
        assertTrue(out.contains("[tip] 请先维护“薪资核算组”的值。") && out.contains("[f7] payrollscene cancelled"), out);
    }

    @Test
    void filtersAreCheckedBeforeTheTabLoads() throws Exception {
        host.run("open hsas_calplatform", "focus hsas_calplatform", "click btn_statustrack", "focus hsas_calplatform");
        String out = host.run("set payrollgroup 22", "click btn_ok", "f7 payrollscene", "f7 calperiod");
        // Switching to group 22 clears the scene, and OK with an empty filter shows a tip instead
        // of loading the tab.
        assertTrue(out.contains("[value] payrollscene = null") && out.contains("[tip] 请确保三个筛选条件都已输入值。"), out);
        // The period picker is refused until group and scene both have values.
        assertTrue(out.contains("[tip] 请先维护“薪资核算组”和“薪资核算场景”的值。") && out.contains("[f7] calperiod cancelled"), out);
        out = host.run("click btn_salarycalendar", "focus hsas_calplatform", "click btn_ok");
        // On the calendar tab OK needs only group and scene, and reports a missing one as an
        // error.
        assertTrue(out.contains("[error] 请确认“薪资核算组”和“薪资核算场景”均已填写。"), out);
        // This rebuild drops the schedule grant but keeps the 2B+P=Q5GPS2Z lines, since only lines
        // containing the new text are skipped.
        host = data("grant hsas_payschedule");
        out = host.run("open hsas_calplatform", "click btn_ok");
        // Without the query grant the calendar page is never shown.
        assertTrue(!out.contains("hsas_salarycalendar") && out.contains("[error] 您没有“薪资日程”的“查询”权限。"), out);
    }

    @Test
    void calendarTabShowsTheSchedulesOfTheChosenGroupAndScene() throws Exception {
        host.run("open hsas_calplatform", "focus hsas_calplatform");
        String out = host.run("set payrollgroup 21", "set payrollscene 31", "click btn_ok");
        // The schedule named 分公司计算 is filtered out, and hiding the filter panel is the last
        // output.
        assertTrue(out.contains("[value] payschedulename[1] = 薪资计算") && !out.contains("分公司计算") && out.endsWith("[visible] filterflex = false"), out);
    }

    @Test
    void taskCardsCountFollowedStatusesAndPageTwoAtATime() throws Exception {
        host.run("open hsas_calplatform", "open hsas_caltaskcardlist", "focus hsas_caltaskcardlist", "set payrollgroup 21", "set payrollscene 31", "set calperiod 43");
        String out = host.run("click caltaskrefresh");
        // Refresh hands each card its task id and the statuses it follows.
        assertTrue(out.contains("{taskId=61, followstatus=[\"calstatus-6\",\"calstatus-7\"]}") && out.contains("{taskId=63,"), out);
        assertTrue(out.contains("[text] caltaskname = 2025年12月工资") && out.contains("[text] calpersoncount = 3"), out);
        // Tasks 61, 62 and 63 pass the filters and cards are paged two at a time, so 3 tasks give
        // 2 pages.
        assertTrue(out.contains("\"name\":\"67%\"") && out.contains("\"name\":\"33%\"") && out.contains("[client] totolpage.text = 2"), out);
        out = host.run("focus hsas_caltaskcardlist", "click nextpage");
        // Page two holds only task 62, so the second card slot is hidden and next page is
        // disabled.
        assertTrue(out.contains("{taskId=62,") && out.contains("[text] time = 已审批通过") && out.contains("[visible] task_1 = false")
            && out.contains("[enable] nextpage = false"), out);
    }

    @Test
    void taskCardsLeaveOutTemporaryTasksWhenTheOptionIsCleared() throws Exception {
        host.run("open hsas_calplatform", "open hsas_caltaskcardlist", "focus hsas_caltaskcardlist", "set payrollgroup 21", "set payrollscene 31", "set calperiod 43");
        String out = host.run("set iscontaintemp false");
        // With temporary tasks left out, task 63 drops, leaving 2 tasks and so 1 page.
        assertTrue(out.contains("{taskId=61,") && !out.contains("{taskId=63,") && out.contains("[client] totolpage.text = 1"), out);
    }

    @Test
    void emptyPanelsShowTheMessageTheyAreHanded() throws Exception {
        String out = host.run("open hsas_calplatform", "open hsas_caltaskcardlist");
        // Each empty panel opens a page showing the text handed to it; with no filters set the
        // text asks for all of them.
        assertTrue(out.contains("[open] hsas_calplatformempty") && out.contains("[text] msg = 暂无数据，请确保所有筛选条件有值。"), out);
        out = host.run("focus hsas_caltaskcardlist", "set payrollgroup 21", "set payrollscene 31", "set calperiod 42", "click caltaskrefresh");
        // Period 42 has no tasks, so the message asks to create one instead.
        assertTrue(out.contains("[text] msg = 暂无薪资核算任务，请创建薪资核算任务再进行查看。"), out);
    }

    @Test
    void taskCardsKeepTheTemporaryTaskChoiceWhenOpenedAgain() throws Exception {
        host.run("open hsas_calplatform", "focus hsas_calplatform", "open hsas_caltaskcardlist", "focus hsas_caltaskcardlist", "set iscontaintemp false");
        String out = host.run("focus hsas_calplatform", "open hsas_caltaskcardlist");
        // Reopening the cards must not reset the cleared choice to true.
        assertTrue(out.contains("[open] hsas_caltaskcardlist") && !out.contains("[value] iscontaintemp = true"), out);
    }

    @Test
    void quickCreateInItsPanelNeedsItsPermission() throws Exception {
        host.run("open hsas_calplatform", "open hsas_caltaskcardlist", "focus hsas_calquickcreatetask");
        String out = host.run("click quickcreatetask");
        // Without the grant the click errors and opens nothing.
        assertTrue(out.contains("[error] 无薪资核算任务的快速创建权限。") && !out.contains("hsas_createcalpayrolltask"), out);
        out = host.run("grant hsas_calpayrolltask 2B+P=Q5GPS2Z all", "click quickcreatetask");
        // The modal receives a calplatformflag parameter.
        assertTrue(out.contains("[show] hsas_createcalpayrolltask (Modal) {calplatformflag=calplatformflag}"), out);
    }

    @Test
    void quickCreateSendsTheTaskCardListsAction() throws Exception {
        host.run("open hsas_calplatform", "open hsas_caltaskcardlist", "grant hsas_calpayrolltask 2B+P=Q5GPS2Z all", "focus hsas_calquickcreatetask");
        String out = host.run("click quickcreatetask");
        // Quick create also sends a message to the open task card list.
        assertTrue(out.contains("[show] hsas_createcalpayrolltask") && out.contains("[sent] hsas_caltaskcardlist"), out);
    }

    @Test
    void salaryChartSumsResultsByPeriodWithTheGivenSql() throws Exception {
        host.run("open hsas_salarychart", "focus hsas_salarychart", "set payrollgroup 21", "set payrollscene 31", "set calperiod 43");
        String out = host.run("click salarychartrefresh");
        // The chart covers three periods ending at the chosen 2025-12; the gross total is a bar
        // series on axis 0 and the per-person value a line series on axis 1, each in a fixed
        // colour.
        assertTrue(out.contains("category [2025-10, 2025-11, 2025-12]") && out.contains("应发合计 bar axis 0 #289EFF [0, 22000.00, 11000.00]")
            && out.contains("人均应发 line axis 1 #FB5979 [0, 11000.00, 11000.00]"), out);
        out = host.run("focus hsas_salarychart", "set range 2", "set adminorg 100");
        // Range 2 shortens the axis to two periods, and organisation 100 narrows the sums, here
        // checked on the net total.
        assertTrue(out.contains("实发合计 bar axis 0 #FFE040 [8000.00, 8500.00]") && out.contains("category [2025-11, 2025-12]"), out);
    }

    @Test
    void salaryChartBeforeAnySalaryResultShowsZeros() throws Exception {
        // Rebuilt without any salary result rows, the chart sums come out as zeros instead of
        // failing.
        host = data("put hsas_salaryresult");
        host.run("open hsas_salarychart", "focus hsas_salarychart", "set payrollgroup 21", "set payrollscene 31", "set calperiod 43");
        String out = host.run("click salarychartrefresh");
        assertTrue(out.contains("应发合计 bar axis 0 #289EFF [0, 0, 0]") && !out.contains("[failed]"), out);
    }

    @Test
    void chartSettingsNeedAliasesAndOneShownItemThenSave() throws Exception {
        host.run("open hsas_salarychart", "focus hsas_salarychart", "set payrollgroup 21", "set payrollscene 31", "set calperiod 43",
            "click salarychartsettings");
        String out = host.run("set itemshowname null 0", "click btnok", "set itemshowname 人均实发 0", "click btnok");
        // Neither OK closes the dialog, and the first reports the missing alias as an error.
        assertTrue(out.contains("[error] 请输入显示别名。") && !out.contains("[close]"), out);
        out = host.run("set itemshowname 应发工资 0", "set isshow false 0", "set isshow false 1", "set isshow false 2", "set isshow false 3", "click btnok");
        // With all four items hidden OK does not close either.
        assertFalse(out.contains("[close]"), out);
        out = host.run("set isshow true 1", "click btnok", "focus hsas_salarychart", "click salarychartrefresh");
        assertTrue(out.contains("[saved] hsas_calplatformcfg 81") && out.contains("[close] hsas_salarychartconfig"), out);
        // Only row 1 is shown at the end, so after saving config 81 the refreshed chart keeps the
        // net total bar and drops the renamed row 0 and both per-person series.
        assertTrue(out.contains("实发合计 bar") && !out.contains("应发工资 bar") && !out.contains("人均"), out);
    }
}

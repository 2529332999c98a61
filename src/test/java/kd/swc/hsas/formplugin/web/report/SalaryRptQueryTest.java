/*
 * Runs the salary summary, difference and monthly department reports through their filter panels
 * and checks the input checks, the F7 picker filters and the query output. Setup replays only the
 * put lines of a script file, which load the stored data. sumReport fills the shared summary
 * filter, and each test then sets fields, queries, and matches the printed header, rows and
 * summary line.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Forms;
import kd.swc.hsas.formplugin.HostScript;

/** The salary reports run from the filter panel and cited: the data of scripts/salaryrpt-query.txt. */
class SalaryRptQueryTest {
    /**
     * CITE opens the inherited summary report directly, with scheme 952, currency 7 and a JSON
     * filter on the task org; tests drop or swap parts of it to reach each required-parameter
     * message.
     */
    private static final String CITE = "cite hsas_salarysumrpt_inh displayscheme=952 calcurrency=bd_currency/7 "
        + "filter={\"property\":\"caltask.org.id\",\"cp\":\"=\",\"value\":1}";
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        for (String line : Files.readAllLines(Paths.get("scripts/salaryrpt-query.txt"))) {
            // Lines that are not puts are skipped, so no other command in the script runs during
            // setup.
            if (line.startsWith("put ")) {
                host.run(line);
            }
        }
    }

    /**
     * Shared filter: org 1, periods January to February 2025, currency 7 and scheme 951. Callers
     * use it only for its side effects on the open form.
     */
    private String sumReport() throws Exception {
        return host.run("open hsas_salarysumrpt", "set org 1", "set startperiod 2025-01-01", "set endperiod 2025-02-01",
            "set calcurrency 7", "set displayscheme 951");
    }

    @Test
    void summaryReportGroupsTheSchemeDimensionsWithTotalAndShowsMonths() throws Exception {
        sumReport();
        String out = host.run("query");
        // Five rows are the grouped department-month rows plus the total row, whose amounts add up
        // the columns.
        assertTrue(out.contains("[report] 部门 | 发薪日期 | 基本工资 | 绩效奖金 (5 rows)"), out);
        assertTrue(out.contains("[row] 销售部 | 2025-02 | 8200 | 1200") && out.contains("[row] 合计 |  | 34200 | 2700"), out);
        assertTrue(out.contains("薪资起始年月 : 2025/01; 薪资截止年月 : 2025/02"), out);
        // The export must hold the same data rows as the on-screen query.
        assertTrue(host.run("rptexport").contains("[export] 研发一组 | 2025-01 | 9000 | 500"));
    }

    @Test
    void standaloneChecksStopAtTheFirstFailure() throws Exception {
        // Each query stops at the first failing check, in this order: org; both periods;
        // belong-date order under period A; the period type and period pair under C; then currency
        // under B.
        assertTrue(host.run("open hsas_salarysumrpt", "query").contains("[tip] 请选择算发薪管理组织。"));
        assertTrue(host.run("set org 1", "query").contains("[tip] 薪资起始年月和薪资截止年月均不能为空。"));
        host.run("set period A", "set belongstartdate 2025-02-01");
        String out = host.run("set belongenddate 2025-01-01", "query");
        assertTrue(out.contains("[tip] 薪资截止日期不能早于薪资起始日期。") && out.contains("query stopped"), out);
        assertTrue(host.run("set period C", "query").contains("[tip] 请填写“期间类型”和“期间”。"));
        assertTrue(host.run("set period B", "set startperiod 2025-01-01", "set endperiod 2025-01-20", "query")
            .contains("[tip] 请选择核算币种。"));
        host.run("put hsas_salaryrptdisplayschm {\"id\":959,\"number\":\"X\",\"name\":\"X\"}", "set calcurrency 7", "set displayscheme 959");
        // Setting displayscheme to a fresh DynamicObject with no stored record makes the query tip
        // that the scheme was deleted, and clear the field.
        Forms.top().getModel().getDataEntity().set("displayscheme", new kd.bos.dataentity.entity.DynamicObject());
        out = host.run("query");
        assertTrue(out.contains("[tip] 该显示方案已被删除，请重新选择新的方案。") && out.contains("displayscheme = null"), out);
    }

    @Test
    void pickersFollowPermissionsAndThePeriodType() throws Exception {
        String out = host.run("open hsas_salarysumrpt", "f7 displayscheme", "f7 periodtype");
        // The scheme picker lists only source schemes, with sourceid 0 or null. In this session
        // the period-type picker filters on an empty create-org list.
        assertTrue(out.contains("filters [sourceid = 0 OR (sourceid is null)]") && out.contains("filters [createorg.id in []]"), out);
        // The calperiod picker follows the chosen period type id, here 5.
        assertTrue(host.run("set periodtype 5", "f7 calperiod").contains("[f7] calperiod on hsbs_calperiod filters [periodtypeid = 5]"));
        // After org 1 is granted on hsas_employee, the employee filter field is limited to that
        // org.
        assertTrue(host.run("grant hsas_employee 47150e89000000ac 1", "filterf7 salaryfilev.employee.showname")
            .contains("custom filters [org.id in [1]]"));
    }

    @Test
    void appliedDisplaySettingWithoutTotalDropsTheTotalRow() throws Exception {
        sumReport();
        // isshowtotal false, applied through the display-setting dialog, removes the total row
        // from the next query while the data rows stay.
        String out = host.run("item toolbarap displaysetting", "set isshowtotal false", "item toolbarap apply", "query");
        assertTrue(out.contains("[row] 销售部 | 2025-02 | 8200 | 1200") && !out.contains("合计"), out);
    }

    @Test
    void citedReportQueriesAtOnceWithTheHandedFilterAndHidesItsToolbar() throws Exception {
        // A cited open queries at once, grouped by department without months, and hides the
        // toolbar. A person outside the handed filter does not show up.
        String out = host.run(CITE + " isshowtotal=true");
        assertTrue(out.contains("[row] 研发一组 | 18000 | 500") && out.contains("[row] 合计 | 34200 | 2700"), out);
        assertTrue(out.contains("[visible] toolbarap = false") && !out.contains("王五"), out);
        // Missing isshowtotal, missing scheme, unknown scheme 958 and missing filter each stop the
        // cited open with their own message.
        assertTrue(host.run("close", CITE).contains("[message] 是否显示总计不能为空。"));
        assertTrue(host.run("close", CITE.replace("displayscheme=952 ", "") + " isshowtotal=true").contains("[message] 请填写显示方案。"));
        assertTrue(host.run("close", CITE.replace("952", "958") + " isshowtotal=true").contains("该显示方案已被删除"));
        assertTrue(host.run("close", CITE.replaceAll(" filter=.*", "") + " isshowtotal=true").contains("[message] 查询条件不能为空。"));
    }

    @Test
    void differenceReportComparesWithThePreviousMonth() throws Exception {
        host.run("open hsas_salarydiffrpt", "set org 1", "set calcurrency 7", "set displayscheme 961");
        // Setting the target payroll month fills the source month with the month before it, so
        // 2025-02-01 gives 2025-01-01. The row then shows target, source and difference: 8200 −
        // 8000 = 200.
        String out = host.run("set payrolldatetar 2025-02-01", "query");
        assertTrue(out.contains("payrolldatesrc = 2025-01-01") && out.contains("[row] E001 | 张三 | 8200 | 8000 | 200"), out);
        // the summary keeps every item when no period label comes first
        assertTrue(out.contains("核算币种：人民币(7); 显示方案：差异方案(961)"), out);
    }

    @Test
    void differencePeriodWaysCheckOrderAndCount() throws Exception {
        host.run("open hsas_salarydiffrpt", "set org 1", "set calcurrency 7", "set displayscheme 961", "set period 12");
        // Under period 12 the tip names every empty required date control in a single message.
        assertTrue(host.run("query").contains("[tip] 请选择【本期】薪资起始年月、"), "all empty required controls are named");
        host.run("set startpayrolldatetar 2025-02-01", "set endpayrolldatetar 2025-02-01", "set startpayrolldatesrc 2025-01-01");
        // The previous end month, 2025-02, is not before the current start month, 2025-02, so the
        // tip appears as soon as the field is set, without a query.
        assertTrue(host.run("set endpayrolldatesrc 2025-02-01").contains("[tip] 【往期】薪资截止年月应小于【本期】薪资起始年月。"));
        // Period 41 is the earliest in the type-5 list, so there is no previous period to derive.
        assertTrue(host.run("set period 21", "set periodtype 5", "set calperiodtar 41")
            .contains("[tip] 【本期】薪资期间为薪资期间列表中最早的一个，无法找到上一个薪资期间。"));
        // Two current periods against one previous period fail the count check, and the query
        // stops.
        String out = host.run("set period 22", "set periodtype 5", "set calperiodstar [41,42]", "set calperiodssrc [41]", "query");
        assertTrue(out.contains("[tip] 【往期】选的期间个数应等于【本期】选择期间个数。") && out.contains("query stopped"), out);
    }

    @Test
    void departmentReportSumsTheOrgAndItsSubOrgs() throws Exception {
        // Admin org 120 offers last levels 2 and 3 and picks 2. The result holds only that org and
        // its sub-orgs, so the sales department is absent.
        host.run("grant hsas_monthdeptsalsumrptquery 47150e89000000ac all", "open hsas_monthdeptsalsumrpt", "set org 1");
        String out = host.run("set adminorg 120", "set calcurrency 7", "set startperiod 2025-01-01", "set endperiod 2025-02-01",
            "set displayscheme 952", "query");
        assertTrue(out.contains("[items] lastlevel = [2=2, 3=3]") && out.contains("lastlevel = 2"), out);
        assertTrue(out.contains("[row] 研发一组 | 18000 | 500") && !out.contains("销售部"), out);
    }

    @Test
    void departmentChecksLevelsAndPeriodKinds() throws Exception {
        host.run("open hsas_monthdeptsalsumrpt", "set org 1");
        // Org 100 offers only level 1; the second output line is that items line.
        assertEquals("[items] lastlevel = [1=1]", host.run("set adminorg 100").split("\n")[1].trim());
        assertTrue(host.run("set countstructure 2", "query").contains("[tip] 请选择挂靠行政组织。"));
        // Period B locks startperiod and sets it to the first day of the current month.
        String out = host.run("set period B");
        assertTrue(out.contains("[enable] startperiod = false") && out.contains("startperiod = " + java.time.LocalDate.now().withDayOfMonth(1)), out);
        host.run("set countstructure 1", "set adminorg null");
        assertTrue(host.run("query").contains("[tip] 请选择行政组织。"));
        // With org 110 the query raises no last-level tip, so the level is already filled.
        assertFalse(host.run("set adminorg 110", "query").contains("请选择最末显示层级"));
    }
}

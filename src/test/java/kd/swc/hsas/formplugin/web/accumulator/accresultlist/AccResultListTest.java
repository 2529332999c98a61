/*
 * Exercises the accumulated-result list and the single-result form on the AccData data. That data
 * is rebuilt before each test, because adjust and save change stored results. The tests cover
 * querying by employees and date range, opening a result, adjusting through the dialog, and the
 * guards on modify and adjust. They also cover entry by hand, with its derived end date and
 * initial adjustment row. Every step is a command, and the assertions read the returned text.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsas.formplugin.web.accumulator.AccData;

class AccResultListTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = AccData.host();
    }

    @Test
    void resultsOfChosenEmployeesAreListedOpenedAndAdjusted() throws Exception {
        host.run("open hsas_accresultlist");
        String out = host.run("set employee [501,502]", "click query");
        // the query's refresh binds the list again: the rows without a currency take their data precision's scale
        assertTrue(out.contains("resultvalue=12,100.13 runaccresult=是") && out.contains("resultvalue=36.5000 runaccresult=否"), out);
        out = host.run("select 1001", "link billno", "close");
        assertTrue(out.contains("[show] hsas_accresultdetailinfo (MainNewTabPage) {accResultId=1001, pageType=view}"), out);
        out = host.run("select 1002", "do donothing_adjust", "set newresultvalue 40.1234", "do donothing_ok");
        // The dialog receives the row's value, its scale of 4 and the person's ids, and the new
        // 40.1234 shows in the list at four places.
        assertTrue(out.contains("{accResultId=1002, resultValue=36.5, scale=4, employee=502, salaryfile=522, personindexid=552}"), out);
        assertTrue(out.contains("[success] 调整成功！") && out.contains("resultvalue=40.1234 ") && out.contains("[close] hsas_accresultadjust"), out);
    }

    @Test
    void adjustingWithNoNewValueIsRefusedAndTheResultStays() throws Exception {
        host.run("open hsas_accresultlist", "set employee [501,502]", "click query", "select 1002", "do donothing_adjust");
        String out = host.run("do donothing_ok");
        // An empty new value is refused before anything is saved.
        assertTrue(out.contains("[tip] 调整后累计结果值不能为空。") && !out.contains("[saved] hsas_accresult "), out);
    }

    @Test
    void queryNeedsEmployeesAndOrderedDatesAndOverlapsTheRange() throws Exception {
        String out = host.run("open hsas_accresultlist", "click query");
        assertTrue(out.contains("0 rows") && out.contains("[tip] 请选择计薪人员。"), out);
        // A start after the end gives a tip and clears only the end date; the start stays set for
        // the next query.
        out = host.run("set employee [501]", "set querystartdate 2025-06-01", "set queryenddate 2025-01-01", "click query");
        assertTrue(out.contains("[tip] 开始日期需小于等于结束日期。") && out.contains("queryenddate = null"), out);
        // With the range 2025-06-01 to 2025-12-31, only result 1001 overlaps and 1002 is left out.
        out = host.run("set employee [501,502]", "set queryenddate 2025-12-31", "click query");
        assertTrue(out.contains("1 rows") && out.contains("id=1001") && !out.contains("id=1002"), out);
    }

    @Test
    void aResultEndingTheDayAfterTheRangeIsListed() throws Exception {
        String out = host.run("open hsas_accresultlist", "set employee [501]", "set querystartdate 2025-02-01",
            "set queryenddate 2025-12-30", "click query");
        assertTrue(out.contains("1 rows") && out.contains("id=1001"), out);
    }

    @Test
    void modifyNeedsOneRowAndAdjustIsRefusedOnceDetailsExist() throws Exception {
        host.run("open hsas_accresultlist", "set employee [501,502]", "click query");
        // Modify refuses two selected rows. Adjust on 1001 is refused because calculation details
        // exist for it, yet modify on that single row still opens.
        String out = host.run("select 1001,1002", "do donothing_modify", "select 1001", "do donothing_adjust");
        assertTrue(out.contains("[tip] 只能选择一条数据进行修改。"), out);
        assertTrue(out.contains("[tip] 当前累加结果数据中已存在通过薪资核算生成的累加明细结果，无法调整初始化数据。"), out);
        out = host.run("do donothing_modify");
        assertTrue(out.contains("{accResultId=1001, pageType=modify}"), out);
    }

    @Test
    void resultIsEnteredByHandWithAnInitialAdjustment() throws Exception {
        host.run("open hsas_accresult");
        // The file picker is cancelled until an employee has been chosen.
        String out = host.run("f7 salaryfile");
        assertTrue(out.contains("[message] 请先选择计薪人员后再选择档案编号。") && out.contains("salaryfile cancelled"), out);
        // ACC302 starting 2025-04-01 gives an end date of 2025-06-30. Saving adds an initial
        // adjustment row and switches the form to view.
        out = host.run("set employee 501", "f7 acc", "set acc 302", "set salaryfile 521", "set startdate 2025-04-01",
            "set resultvalue 88.5", "do save");
        assertTrue(out.contains("[f7 row] 累计应发(301)") && out.contains("[f7 row] 累计加班(302)"), out);
        assertFalse(out.contains("(303)") || out.contains("(304)"), "dimension and period-6 accumulators are left out: " + out);
        assertTrue(out.contains("[mustinput] salaryfile true") && out.contains("[enable] currency = false"), out);
        assertTrue(out.contains("[value] enddate = 2025-06-30") && out.contains("[value] adjustdescript[0] = 初始化"), out);
        assertTrue(out.contains("[value] isadjust = 1") && out.contains("[status] hsas_accresult VIEW"), out);
    }

    @Test
    void employeeChangeClearsTheFileAndPeriodTypesSetTheEndDate() throws Exception {
        host.run("open hsas_accresult", "set employee 501", "set acc 302", "set salaryfile 521");
        // Changing the employee clears and disables the file. ACC301 starting 2025-03-15 ends on
        // 2026-03-14, a year less one day.
        String out = host.run("set employee 502", "set acc 301", "set startdate 2025-03-15");
        assertTrue(out.contains("[value] salaryfile = null") && out.contains("[enable] salaryfile = false"), out);
        assertTrue(out.contains("[value] enddate = 2026-03-14"), out);
    }
}

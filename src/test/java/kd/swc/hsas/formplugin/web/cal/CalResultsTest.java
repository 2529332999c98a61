/*
 * Checks the calculation version list and the ways of opening calculation results, through a
 * HostScript loaded with the cal-results.txt data via CalPersonAddTest.data. The version tests add
 * version rows and check how formula rows and their grading rows are numbered and nested in the
 * tree. The last test opens results from task lists, either directly or through a chooser.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class CalResultsTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Each test gets a new host holding the shared data.
        host.run(CalPersonAddTest.data("cal-results.txt"));
    }

    @Test
    void aVersionListsFormulasWithTheirGradingsBelowAndSearchesThem() throws Exception {
        String out = host.run("open hsas_calversionlist calversionno=\"V001\"");
        // Gradings sit under their formula as numbered sub-rows, with the formula's id as pid.
        assertTrue(out.contains("name[1] = 绩效公式") && out.contains("index[2] = 2.1") && out.contains("pid[2] = 12")
            && out.contains("versiontype[2] = 数据分级") && !out.contains("row 3 added"), out);
        out = host.run("find searchap 绩效");
        assertTrue(out.contains("index[1] = 1.1") && !out.contains("基本工资公式"), out);
        out = host.run("find searchap 奖金");
        // A search with no match clears the tree without adding any rows.
        assertTrue(out.contains("cleared") && !out.contains("added"), out);
        // An empty search restores the rows before grading 21 is viewed and the list is exported.
        out = host.run("find searchap ", "row treeentryentity 2", "do donothing-viewformulagrade", "close", "do donothing-export");
        assertTrue(out.contains("[show] hsas_datagrade (MainNewTabPage) {ishis=true} pk 21") && out.contains("[download] file:"), out);
    }

    @Test
    void gradingsOfFormulasWithoutAFormulaRowKeepARowEach() throws Exception {
        // Version V003 has only grading rows, each linked to a formula, with no formula row of its
        // own.
        String out = host.run("put hsas_datagradev [{\"id\":22,\"number\":\"G002\",\"name\":\"出勤分级\"}]",
            "put hsas_calversion [{\"id\":35,\"calversionno\":\"V003\",\"datatype\":\"2\",\"formulav\":{\"id\":11},\"datagradev\":{\"id\":22}},"
                + "{\"id\":36,\"calversionno\":\"V003\",\"datatype\":\"2\",\"formulav\":{\"id\":12},\"datagradev\":{\"id\":21}}]",
            "open hsas_calversionlist calversionno=\"V003\"");
        // Each grading still gets its own row.
        assertTrue(out.contains("name[0] = 绩效系数分级") && out.contains("name[1] = 出勤分级"), out);
    }

    @Test
    void aFormulaWithTenGradingsKeepsTheNextFormula() throws Exception {
        StringBuilder rows = new StringBuilder("{\"id\":50,\"calversionno\":\"V004\",\"datatype\":\"1\",\"formulav\":{\"id\":11}},"
            + "{\"id\":51,\"calversionno\":\"V004\",\"datatype\":\"1\",\"formulav\":{\"id\":12}}");
        for (int i = 0; i < 10; i++) {
            rows.append(",{\"id\":").append(60 + i).append(",\"calversionno\":\"V004\",\"datatype\":\"2\",\"formulav\":{\"id\":11},\"datagradev\":{\"id\":")
                .append(70 + i).append("}}");
        }
        String out = host.run("put hsas_calversion [" + rows + "]", "open hsas_calversionlist calversionno=\"V004\"");
        // Ten gradings under formula 11 are numbered 1.1 to 1.10, and the second formula follows
        // at row 11 with index 2.
        assertTrue(out.contains("index[10] = 1.10") && out.contains("name[11] = 绩效公式") && out.contains("index[11] = 2"), out);
    }

    @Test
    void resultsOpenByTheTasksTemplateOrThroughAChooser() throws Exception {
        // Task 73's group has no result template, so only a tip appears.
        String out = host.run("open hsas_caltablelist payrolltaskdataid=73L", "do donothing_viewcalresult", "close");
        assertTrue(out.contains("[tip] 当前薪资核算组未设置薪资明细结果模板。"), out);
        // With the grant in place, task 71's result template opens directly and lists its two
        // people.
        out = host.run("grant hsas_calperson 47150e89000000ac all", "open hsas_caltablelist payrolltaskdataid=71L", "do donothing_viewcalresult", "close");
        assertTrue(out.contains("[tab] 薪资明细结果 - 一月工资") && out.contains("[list] hsas_calperson: 2 rows where [caltask.id = 71]")
            && out.contains("name=张三 viewdetailresult=null calpersonmark=null si001=8000 si002=7200.5"), out);
        // Task 72 offers two templates, so a chooser opens and 42 is picked.
        out = host.run("open hsas_caltablelist payrolltaskdataid=72L", "do donothing_viewcalresult", "pick 42");
        assertTrue(out.contains("hsas_calresulttpl: 2 rows where [id in [41, 42]]") && out.contains("[tab] 薪资明细结果 - 一月补发")
            && out.contains("name=王五 viewdetailresult=null calpersonmark=null si002=5400 salarydetailcurrency_c=null"), out);
    }
}

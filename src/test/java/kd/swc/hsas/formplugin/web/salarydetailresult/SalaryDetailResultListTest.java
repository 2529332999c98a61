/*
 * Exercises the salary detail result list: columns and totals built from a result template,
 * template switching, and Excel export run as a background task. Setup stores group version 501,
 * template 901 with two person fields and three items, salary items 21–23, task 71 using 901, and
 * three persons with their cal tables. It then opens the list for task 71 and caches 901 as the
 * page's chosen template. Each person's item values come from cal-table entries keyed by salary
 * item id, and item ids map to template items through uniquecode.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.SummaryResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.Forms;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.formplugin.HostScript;

class SalaryDetailResultListTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put hsas_payrollgrpv {\"id\":501,\"name\":\"总部核算组\",\"boid\":500}",
            "put hsas_calresulttpl {\"id\":901,\"name\":\"标准模板\",\"personentry\":[{\"fieldkey\":\"name\",\"fieldname\":\"姓名\",\"seq\":2},"
                + "{\"fieldkey\":\"empnumber\",\"fieldname\":\"工号\",\"seq\":1}],\"itementry\":[{\"uniquecode\":\"SI_002\",\"itemtitle\":\"实发工资\",\"datatype\":\"3\",\"scale\":2,\"seq\":2},"
                + "{\"uniquecode\":\"SI_001\",\"itemtitle\":\"基本工资\",\"datatype\":\"3\",\"scale\":2,\"seq\":1},{\"uniquecode\":\"SI_003\",\"itemtitle\":\"出勤天数\",\"datatype\":\"2\",\"scale\":1,\"seq\":3}]}",
            "put hsbs_salaryitem [{\"id\":21,\"uniquecode\":\"SI_001\"},{\"id\":22,\"uniquecode\":\"SI_002\"},{\"id\":23,\"uniquecode\":\"SI_003\"}]",
            "put hsas_calpayrolltask {\"id\":71,\"name\":\"一月工资\",\"payrollgroupv\":{\"id\":501},\"calresulttpl\":[901]}",
            "put hsas_calperson [{\"id\":101,\"empnumber\":\"E001\",\"name\":\"张三\",\"caltask\":{\"id\":71}},{\"id\":102,\"empnumber\":\"E002\",\"name\":\"李四\",\"caltask\":{\"id\":71}},"
                + "{\"id\":103,\"empnumber\":\"E003\",\"name\":\"王五\",\"caltask\":{\"id\":71}}]",
            "put hsas_caltable [" + calTable(801, 101, 8000, "7200.5", 21) + "," + calTable(802, 102, 9000, "8100", 22) + ","
                + calTable(803, 103, 6000, "5400", 20) + "]",
            "open hsas_salarydetailresultlist payrolltaskdataid=71L",
            "cachepage hsas_calresulttpl_appcache _calResultTplCache 901L");
    }

    /**
     * Builds one cal table of task 71 holding base pay on item 21, net pay on 22 and days on 23.
     * For example, 801 for person 101 gives 8000, 7200.5 and 21.
     */
    private static String calTable(int id, int person, int base, String net, int days) {
        return "{\"id\":" + id + ",\"calpersonid\":" + person + ",\"caltask\":{\"id\":71},\"hsas_caltableentry\":[{\"salaryitem\":{\"id\":21},\"calamountvalue\":" + base
            + "},{\"salaryitem\":{\"id\":22},\"calamountvalue\":" + net + "},{\"salaryitem\":{\"id\":23},\"calamountvalue\":" + days + "}]}";
    }

    /**
     * Pulls downLoadTaskId out of the output, looks up the file URL the list cached under "url"
     * plus that id, and reads the first sheet as rows of cell strings.
     */
    private static List<List<String>> exported(FormView list, String out) throws Exception {
        String taskId = out.replaceAll("(?s).*downLoadTaskId=(\\w+).*", "$1");
        String url = list.getPageCache().get("url" + taskId);
        List<List<String>> rows = new ArrayList<>();
        try (InputStream in = Files.newInputStream(Paths.get(new URI(url))); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                // POI renders numeric cells as doubles, which is why the expected rows show
                // 8000.0.
                row.forEach(cell -> cells.add(cell.toString()));
                rows.add(cells);
            }
        }
        return rows;
    }

    @Test
    void listColumnsAndValuesFollowTheChosenTemplate() throws Exception {
        FormView list = Forms.top();
        SalaryDetailListExportPlugin plugin = (SalaryDetailListExportPlugin) list.getPlugins().get(0);
        plugin.createBillList("billlistap");
        List<IListColumn> base = new ArrayList<>();
        base.add(new ListColumn());
        List<IListColumn> columns = plugin.loadCalResultDetailInfo(base);
        // Person fields and items follow seq, not storage order: empnumber (seq 1) comes before
        // name, and SI_001 before SI_002. Item keys are the uniquecode lower-cased without its
        // underscore. The view and mark columns sit between persons and items, and a currency
        // column comes last.
        assertEquals("[null, empnumber, name, viewdetailresult, calpersonmark, si001, si002, si003, salarydetailcurrency_c]",
            columns.stream().map(IListColumn::getKey).collect(Collectors.toList()).toString());
        // Column 5 is si001, an amount item of datatype 3, and it gets summary type 1.
        assertEquals(1, ((DecimalListColumn) columns.get(5)).getSummary());
        AbstractCalPersonListViewBasePlugin.CalDetailResultLoadDataImpl provider = plugin.new CalDetailResultLoadDataImpl();
        provider.getQueryBuilder().setEntityName("hsas_calperson");
        provider.getQueryBuilder().setFilters(new QFilter[] {new QFilter("caltask.id", "=", 71L)});
        // Page 0 of size 2 returns the first two persons; si002 of person 101 is 7200.5 from cal
        // table 801.
        DynamicObjectCollection page = provider.getData(0, 2);
        assertEquals(2, page.size());
        assertEquals(new BigDecimal("7200.5"), page.get(0).get("si002"));
        assertNull(page.get(0).get("salarydetailcurrency_c"));
        Map<String, Object> totals = provider.getSummaryResults().stream()
            .collect(Collectors.toMap(SummaryResult::getFieldKey, SummaryResult::getValue));
        // Totals cover all three persons, not just the page: 8000 + 9000 + 6000 = 23000 and 7200.5
        // + 8100 + 5400 = 20700.5. si003 has datatype 2 and gets no total.
        assertEquals(new BigDecimal("23000"), totals.get("si001"));
        assertEquals(new BigDecimal("20700.5"), totals.get("si002"));
        assertNull(totals.get("si003"));
    }

    @Test
    void resultViewOpenedByASwitchShowsOneColumnPerItemOfTheChosenTemplate() throws Exception {
        // Template 902 is bound to group 500, the boid of group version 501, and the task lists
        // both 901 and 902, so the switch offers it. Person 103 has a different calstatus from the
        // other two.
        String out = host.run("put hsas_payrollgrp {\"id\":500,\"name\":\"总部\"}",
            "put hsas_calresulttpl {\"id\":902,\"name\":\"简版模板\",\"status\":\"C\",\"enable\":\"1\",\"payrollgroups\":[500],"
                + "\"personentry\":[{\"fieldkey\":\"name\",\"fieldname\":\"姓名\",\"seq\":1}],"
                + "\"itementry\":[{\"uniquecode\":\"SI_002\",\"itemtitle\":\"实发工资\",\"datatype\":\"3\",\"scale\":2,\"seq\":1}]}",
            "put hsas_calpayrolltask {\"id\":71,\"name\":\"一月工资\",\"payrollgroupv\":{\"id\":501},\"calresulttpl\":[901,902]}",
            "put hsas_calperson [{\"id\":101,\"name\":\"张三\",\"caltask\":{\"id\":71},\"calstatus\":\"4\"},{\"id\":102,\"name\":\"李四\",\"caltask\":{\"id\":71},\"calstatus\":\"4\"},"
                + "{\"id\":103,\"name\":\"王五\",\"caltask\":{\"id\":71},\"calstatus\":\"1\"}]",
            "grant hsas_calperson 47150e89000000ac all", "open hsas_calpersonlist payrolltaskdataid=71L", "do donothing_switchtpl", "pick 902");
        // The result tab shows only 902's person field and its single item, SI_002; person 102 is
        // the second row, with net pay 8100.
        assertTrue(out.contains("[tab] 薪资明细结果 - 一月工资")
            && out.contains("[columns] [fseq, name(fixed), viewdetailresult(fixed), calpersonmark(fixed), si002, salarydetailcurrency_c]"), out);
        assertTrue(out.contains("[row] id=102 fseq=2 name=李四 viewdetailresult=null calpersonmark=null si002=8100 salarydetailcurrency_c=null"), out);
    }

    @Test
    void switchingNeedsAnotherTemplateOfTheTasksPayrollGroup() throws Exception {
        FormView list = Forms.top();
        SalaryDetailListExportPlugin plugin = (SalaryDetailListExportPlugin) list.getPlugins().get(0);
        // The operation is built by hand so switchTemplete can be called directly and its cancel
        // flag read afterwards.
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate("donothing_switchtpl", "donothing", null, list), null);
        plugin.switchTemplete(args);
        // With 901 the only template of the group, the switch is cancelled and a tip is shown.
        assertTrue(args.isCancel());
        assertTrue(host.run().contains("[tip] 该模板为当前薪资核算组唯一模板。"));
        host.run("put hsas_payrollgrp {\"id\":500,\"name\":\"总部\"}",
            "put hsas_calresulttpl {\"id\":902,\"name\":\"简版模板\",\"payrollgroups\":[500]}",
            "put hsas_calpayrolltask {\"id\":71,\"name\":\"一月工资\",\"payrollgroupv\":{\"id\":501},\"calresulttpl\":[901,902]}");
        args = new BeforeDoOperationEventArgs(new FormOperate("donothing_switchtpl", "donothing", null, list), null);
        plugin.switchTemplete(args);
        String out = host.run();
        // Once 902 is in group 500 and on the task, the switch goes ahead and opens a modal list
        // picker.
        assertTrue(!args.isCancel() && out.contains("[show] bos_listf7 (Modal)"), out);
    }

    @Test
    void exportWritesSummaryHeaderRowsAndAmountTotalsAndFeedsTheFloatingTask() throws Exception {
        FormView list = Forms.top();
        // The two-second sleep lets the background export task reach completion before the output
        // is checked.
        String out = host.run("do donothing_export", "sleep 2");
        assertTrue(out.contains("[task] task1 created: 导出 - 薪资明细结果表") && out.contains("totalCount=3"), out);
        assertTrue(out.contains("[progress] task1 100%") && out.contains("[task] task1 COMPLETED"), out);
        List<List<String>> rows = exported(list, out);
        // Row 0 holds the task caption, row 3 the header in seq order, and rows 4–6 the persons.
        assertEquals("[核算任务：一月工资]", rows.get(0).toString());
        assertEquals("[工号, 姓名, 基本工资, 实发工资, 出勤天数]", rows.get(3).toString());
        assertEquals("[E001, 张三, 8000.0, 7200.5, 21.0]", rows.get(4).toString());
        // The total row sums amount items only, so the days column stays blank.
        assertEquals("[合计, , 23000.0, 20700.5, ]", rows.get(7).toString());
        // Clicking the finished task in the floating panel opens the progress dialog, flagged as
        // ended.
        out = host.run("close", "taskclick kd.swc.hsas.formplugin.web.salarydetailresult.FloatingExportSalaryDetailListPlugin task1");
        assertTrue(out.contains("[show] hsas_caltableexportprog (Modal)") && out.contains("caption=薪资明细结果表导出进度, isEndTask=true"), out);
    }

    @Test
    void exportTakesOnlySelectedRowsAndNothingForAMissingTask() throws Exception {
        FormView list = Forms.top();
        // Two selected persons give totalCount 2 and seven sheet rows: four caption and header
        // rows, two persons and the total.
        String out = host.run("select 101,103", "do donothing_export", "sleep 2");
        assertTrue(out.contains("totalCount=2"), out);
        assertEquals(7, exported(list, out).size());
        host.run("close", "close");
        // Task 99 has no record, so the export errors out before any task is created or dialog
        // shown.
        out = host.run("open hsas_salarydetailresultlist payrolltaskdataid=99L",
            "cachepage hsas_calresulttpl_appcache _calResultTplCache 901L", "do donothing_export");
        assertTrue(out.contains("[error] 当前薪资核算任务已被删除。无法执行操作。") && !out.contains("[task]") && !out.contains("[show]"), out);
    }
}

/*
 * Tests hsas_prorationresult, which lists the prorated salary segments of calculation task 71 one
 * row per segment. data() stores a group version with 2 decimals, period 2025-01, a data type, two
 * items, and task 71 with calcount 2. Result table 901 holds a whole-period value (index 0) and
 * two segments; 902 holds one segment. Of the four persons, 801 and 802 are prorated with status
 * 5, 803 is not prorated, and 804 has status 2. The tests check the header, rows, grants, export
 * task, filters and grid binding.
 */
package kd.swc.hsas.formplugin.web.cal.prorationresult;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class ProrationResultTest {
    /**
     * The task id and type are passed to the form. tasktype "1" is read as 正常核算, and calcount 2
     * gives "第2次".
     */
    private static final String OPEN = "open hsas_prorationresult payrolltaskdataid=71L calTaskType=\"1\" payrollgroupv=\"11\" name=\"一月工资\"";
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put hsas_payrollgrpv {\"id\":11,\"name\":\"月薪组\",\"currency\":{\"id\":1,\"amtprecision\":2}}",
            "put hsbp_calperiod {\"id\":13,\"name\":\"2025-01\"}", "put hsbp_datatype {\"id\":1010,\"name\":\"金额\"}",
            "put hsbs_salaryitem [{\"id\":21,\"number\":\"SI001\",\"name\":\"基本工资\",\"datatype\":{\"id\":1010}},{\"id\":22,\"number\":\"SI002\",\"name\":\"岗位津贴\"}]",
            "put hsas_calpayrolltask {\"id\":71,\"name\":\"一月工资\",\"payrollgroupv\":{\"id\":11},\"period\":{\"id\":13},\"calcount\":2,\"tasktype\":\"1\"}",
            "put hsas_caltable [{\"id\":901,\"hsas_caltableentry\":[{\"salaryitem\":{\"id\":21},\"calamountvalue\":5000,\"slprorationindex\":0},"
                + "{\"salaryitem\":{\"id\":21},\"calamountvalue\":2258.0645,\"slprorationindex\":1,\"slstartdate\":\"2025-01-01\",\"slenddate\":\"2025-01-14\",\"changereason\":\"调薪\"},"
                + "{\"salaryitem\":{\"id\":21},\"calamountvalue\":2741.9355,\"slprorationindex\":2,\"slstartdate\":\"2025-01-15\",\"slenddate\":\"2025-01-31\"}]},"
                + "{\"id\":902,\"hsas_caltableentry\":[{\"salaryitem\":{\"id\":22},\"calamountvalue\":800,\"slprorationindex\":1}]}]",
            "put hsas_calperson [{\"id\":801,\"empnumber\":\"E001\",\"name\":\"张三\",\"caltask\":{\"id\":71},\"isproration\":true,\"calstatus\":\"5\",\"calresultid\":\"901L\"},"
                + "{\"id\":802,\"empnumber\":\"E002\",\"name\":\"李四\",\"caltask\":{\"id\":71},\"isproration\":true,\"calstatus\":\"5\",\"calresultid\":\"902L\"},"
                + "{\"id\":803,\"empnumber\":\"E003\",\"name\":\"王五\",\"caltask\":{\"id\":71},\"isproration\":false,\"calstatus\":\"5\",\"calresultid\":\"902L\"},"
                + "{\"id\":804,\"empnumber\":\"E004\",\"name\":\"赵六\",\"caltask\":{\"id\":71},\"isproration\":true,\"calstatus\":\"2\",\"calresultid\":\"902L\"}]");
    }

    @Test
    void eachSegmentOfAProratedPersonIsOneRow() throws Exception {
        host.run("grant hsas_calperson 47150e89000000ac all");
        String out = host.run(OPEN);
        assertTrue(out.contains("[text] calperiodvalue = 2025-01 第2次") && out.contains("[text] caltasktypevalue = 正常核算"), out);
        // Three rows: 801's segments 1 and 2 (index 0 is not a segment) and 802's single segment.
        // 803 is not prorated, and 804's status 2 keeps it out.
        assertTrue(out.contains("hsas_calperson: 3 rows"), out);
        // 2258.0645 is rounded to the currency's 2 decimals as 2258.06; the change reason comes
        // only from the first segment.
        assertTrue(out.contains("id=801 empnumber=E001 name=张三 itemtype=薪酬项目 itemnumber=SI001 itemname=基本工资 prorationindex=1 datatype=金额 "
            + "resultvalue=2258.06 startdate=2025-01-01 enddate=2025-01-14 changereason=调薪"), out);
        assertTrue(out.contains("prorationindex=2 datatype=金额 resultvalue=2741.94") && out.contains("id=802 empnumber=E002 name=李四"), out);
        assertTrue(!out.contains("王五") && !out.contains("赵六"), out);
    }

    @Test
    void withoutGrantsNothingIsShownNorExportedAndGroupViewIsRefused() throws Exception {
        // With no grants, the list filters on 1 != 1 and shows 0 rows. The history links for group
        // and scene are refused, and so is export.
        String out = host.run(OPEN + " payRollSceneVId=\"12\"", "click payrollgroupvalue", "click calscenevalue", "do donothing_export");
        assertTrue(out.contains("0 rows") && out.contains("1 != 1") && out.contains("[message] 无“薪资核算组查看历史”权限"), out);
        assertTrue(out.contains("[message] 无“薪资核算场景查看历史”权限"), out);
        assertTrue(out.contains("[error] 无“核算名单”的“导出”权限，请联系管理员。"), out);
        // Task 72 is a type 2 task with no persons. The item bar is hidden, and export finds
        // nothing, so no background task is created.
        out = host.run("grant hsas_calperson 4730fc9f000004ae all", "grant hsas_calperson 47150e89000000ac all",
            "put hsas_calpayrolltask {\"id\":72,\"name\":\"补发\",\"payrollgroupv\":{\"id\":11},\"tasktype\":\"2\"}",
            "open hsas_prorationresult payrolltaskdataid=72L calTaskType=\"2\"", "do donothing_export");
        assertTrue(out.contains("[visible] baritemap = false") && out.contains("[tip] 暂无数据可导出。") && !out.contains("[task]"), out);
    }

    @Test
    void exportRunsInTheBackgroundAndTheDialogDownloadsTheFile() throws Exception {
        // Export runs as a background task. Closing the dialog hands it to the task centre;
        // clicking the task after a pause reopens the progress and downloads the file.
        String out = host.run("grant hsas_calperson 47150e89000000ac all", "grant hsas_calperson 4730fc9f000004ae all", OPEN,
            "do donothing_export", "close", "taskclick kd.swc.hsas.formplugin.web.cal.prorationresult.ProrationResultFloatingPlugin task1",
            "sleep 2", "click progressbarap");
        assertTrue(out.contains("created: 分段结果明细导出-一月工资") && out.contains("[text] total = 共选中2条核算记录"), out);
        assertTrue(out.contains("task1 shown in the task centre") && out.contains("isTaskEnd=false}"), out);
        assertTrue(out.contains("[download] file:") && out.contains("[close] hsas_prorationexport"), out);
    }

    @Test
    void taxFiltersAreDroppedOnlyWhenTaxIsOff() throws Exception {
        // With tax off, the taxstatus filter is removed and calstatus offers only the non-tax
        // states.
        String out = host.run(OPEN, "filters taxstatus,calstatus calstatus");
        assertTrue(out.contains("[filter] common calstatus[1=未核算, 2=核算中, 5=已审核, 14=预计算出错], scheme calstatus[1=未核算"), out);
        // With enabletax on, taxstatus stays, and calstatus gains the tax states 6 and 7.
        out = host.run("put hsas_calpayrolltask {\"id\":71,\"enabletax\":true}", OPEN, "filters taxstatus,calstatus calstatus");
        assertTrue(out.contains("[filter] common taxstatus, common calstatus[1=未核算, 2=核算中, 5=已审核, 6=预计算完成, 7=推送个税失败"), out);
    }
    @Test
    void theListGridIsThePluginsOwnBoundToTheSegmentColumns() throws Exception {
        // The list grid uses the plugin's own entity type and binds exactly these segment columns
        // in this order.
        String out = host.run("grant hsas_calperson 47150e89000000ac all", OPEN);
        assertTrue(out.contains("[grid] billlistap ProrationResultEntityTypeBillList of hsas_prorationresult binds [empnumber, name, itemtype, "
            + "itemnumber, itemname, prorationindex, datatype, resultvalue, startdate, enddate, changereason]"), out);
    }
}

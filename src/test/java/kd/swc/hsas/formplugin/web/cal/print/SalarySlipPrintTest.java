/*
 * Tests the salary-slip print dialog hsas_salslipprintselect opened for hsas_calperson. data()
 * stores the following: a currency with 2 decimals on payroll group 11; amount, text and bool data
 * types; four salary items; two print templates with two and three column widths; four schemes
 * that differ in enable flag and country; task 71 in country 1; two result tables; and persons 801
 * and 802 linked to them. The tests open the dialog with a type (preview, print or
 * printexportexcel), choose a scheme and confirm. They then check the F7, the slip layout, the
 * permission and layout refusals, and what is sent.
 */
package kd.swc.hsas.formplugin.web.cal.print;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class SalarySlipPrintTest {
    /**
     * Appended to every open command: task 71 for country filtering, and payroll group version 11,
     * whose currency gives the 2-decimal amounts.
     */
    private static final String PARAMS = " calTaskId=71L extParam={\"calTaskId\":\"71L\",\"payrollGroupVid\":\"11\"}";
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put bd_currency {\"id\":3,\"amtprecision\":2}", "put hsas_payrollgrp {\"id\":11,\"currency\":{\"id\":3}}",
            "put hsbp_datatype [{\"id\":1010,\"showtype\":\"amount\"},{\"id\":1030,\"showtype\":\"text\"},{\"id\":1050,\"showtype\":\"bool\"}]",
            "put hsbs_salaryitem [{\"id\":21,\"name\":\"基本工资\",\"datatype\":{\"id\":1010}},{\"id\":22,\"name\":\"绩效奖金\",\"datatype\":{\"id\":1010}},"
                + "{\"id\":23,\"name\":\"开户银行\",\"datatype\":{\"id\":1030}},{\"id\":24,\"name\":\"是否全勤\",\"datatype\":{\"id\":1050}}]",
            "put bos_manageprinttpl [{\"id\":701,\"name\":\"工资条模板\",\"plugin\":\"kd.swc.hsas.formplugin.web.cal.print.DynamicSalarySlipPrintPlugin\","
                + "\"griddatasource\":\"calresult\",\"colwidths\":\"80,120\",\"rightspace\":200},{\"id\":702,\"name\":\"三列模板\","
                + "\"plugin\":\"kd.swc.hsas.formplugin.web.cal.print.DynamicSalarySlipPrintPlugin\",\"griddatasource\":\"calresult\",\"colwidths\":\"80,120,80\",\"rightspace\":0}]",
            "put hsbs_salslipprint [{\"id\":751,\"name\":\"标准方案\",\"status\":\"C\",\"enable\":\"1\",\"printtpl\":{\"id\":701},\"country\":{\"id\":1},\"createorg\":{\"id\":100},"
                + "\"entryentity\":[{\"salaryitem\":{\"id\":21},\"isemptydisplay\":true,\"displayname\":\"月基本工资\"},{\"salaryitem\":{\"id\":22}},"
                + "{\"salaryitem\":{\"id\":23},\"isemptydisplay\":true},{\"salaryitem\":{\"id\":24},\"iszerodisplay\":true}]},"
                + "{\"id\":752,\"name\":\"三列方案\",\"status\":\"C\",\"enable\":\"1\",\"printtpl\":{\"id\":702},\"country\":{\"id\":1},\"createorg\":{\"id\":100}},"
                + "{\"id\":753,\"name\":\"停用方案\",\"status\":\"C\",\"enable\":\"0\",\"printtpl\":{\"id\":701},\"country\":{\"id\":1},\"createorg\":{\"id\":100}},"
                + "{\"id\":754,\"name\":\"外国方案\",\"status\":\"C\",\"enable\":\"1\",\"printtpl\":{\"id\":701},\"country\":{\"id\":2},\"createorg\":{\"id\":100}}]",
            "put hsas_calpayrolltask {\"id\":71,\"org\":{\"id\":100},\"country\":{\"id\":1}}",
            "put hsas_caltable [{\"id\":901,\"hsas_caltableentry\":[{\"salaryitem\":{\"id\":21},\"calamountvalue\":5000},{\"salaryitem\":{\"id\":22},\"calamountvalue\":0},"
                + "{\"salaryitem\":{\"id\":23},\"caltextvalue\":\"招商银行\"},{\"salaryitem\":{\"id\":24},\"caltextvalue\":\"1\"}]},"
                + "{\"id\":902,\"hsas_caltableentry\":[{\"salaryitem\":{\"id\":21},\"calamountvalue\":12345.6},{\"salaryitem\":{\"id\":22},\"calamountvalue\":1200}]}]",
            "put hsas_calperson [{\"id\":801,\"name\":\"张三\",\"calresultid\":\"901L\"},{\"id\":802,\"name\":\"李四\",\"calresultid\":\"902L\"}]",
            "put bos_printer {\"id\":5,\"name\":\"前台打印机\"}", "open hsas_calrecord");
    }

    @Test
    void slipsArePreviewedWithTheChosenSchemeAndCounted() throws Exception {
        host.run("grant hsas_calperson donothing_printsalryslip all",
            "open hsas_salslipprintselect formid=\"hsas_calperson\" pkids=[\"801L\",\"802L\"] type=\"preview\"" + PARAMS);
        // The F7 opens first, and then scheme 751 is chosen and confirmed in the same run.
        String out = host.run("f7 salaryslipprint", "set salaryslipprint 751", "click btnconfilm");
        // Only enabled schemes of the task's country are listed: 753 is disabled, and 754 belongs
        // to country 2.
        assertTrue(out.contains("[f7 row] 标准方案(751)") && out.contains("三列方案(752)") && !out.contains("停用方案") && !out.contains("外国方案"), out);
        assertTrue(out.contains("[value] selecttemplate = 工资条模板(701)"), out);
        // Person 801's items are laid out as name/value pairs, two per line. Item 21 shows its
        // display name, and 5000 becomes 5,000.00. Item 22's zero is left out, since only
        // iszerodisplay would show it. The bool "1" shows as 是, and the last pair stays blank.
        assertTrue(out.contains("[print] 月基本工资 | 5,000.00 | 开户银行 | 招商银行\n  [print] 是否全勤 | 是 |  | "), out);
        // Person 802 has 12345.6 and 1200, shown as 12,345.60 and 1,200.00. Item 23 has no value
        // but isemptydisplay, so it shows blank. Item 24 has no value and only iszerodisplay, so
        // it is absent.
        assertTrue(out.contains("[print] 月基本工资 | 12,345.60 | 绩效奖金 | 1,200.00\n  [print] 开户银行 |  |  | "), out);
        assertTrue(out.contains("[show] bos_printpreview") && out.contains("[saved] hsas_calperson 802"), out);
    }

    @Test
    void theDialogChecksPermissionSchemeAndTemplateLayout() throws Exception {
        String open = "open hsas_salslipprintselect formid=\"hsas_calperson\" pkids=[\"801L\"] type=\"preview\"" + PARAMS;
        host.run(open);
        // Without the grant, confirming is refused before the scheme is even checked.
        assertTrue(host.run("click btnconfilm").contains("[error] 无该操作的权限"));
        host.run("grant hsas_calperson donothing_printsalryslip all");
        assertTrue(host.run("click btnconfilm").contains("[tip] 请选择打印方案。"));
        String out = host.run("set salaryslipprint 752", "click btnconfilm");
        // Template 702 has three column widths, an odd number of data cells in the calresult grid,
        // so it is refused before anything prints.
        assertTrue(out.contains("[tip] 打印失败：约定数据源为“calresult”的数据表格只能存在偶数个数据行单元格") && !out.contains("[print]"), out);
        // Reopening the dialog restores the last chosen scheme, 752.
        assertTrue(host.run(open).contains("[value] salaryslipprint = 三列方案(752)"));
    }

    @Test
    void printingNeedsAPrinterAndExportDownloads() throws Exception {
        host.run("grant hsas_calperson donothing_printsalryslip all",
            "open hsas_salslipprintselect formid=\"hsas_calperson\" pkids=[\"801L\"] type=\"print\"" + PARAMS, "set salaryslipprint 751");
        String out = host.run("click btnconfilm");
        // Print type with no printer gives a message and sends nothing.
        assertTrue(out.contains("[success] 没有设置打印机") && !out.contains("[printer]"), out);
        out = host.run("open hsas_salslipprintselect formid=\"hsas_calperson\" pkids=[\"801L\"] type=\"print\"" + PARAMS, "set selectprinter 5",
            "click btnconfilm");
        assertTrue(out.contains("sent to printer 5") && out.contains("[success] 打印请求发送成功。"), out);
        out = host.run("open hsas_salslipprintselect formid=\"hsas_calperson\" pkids=[\"802L\"] type=\"printexportexcel\"" + PARAMS, "click btnconfilm");
        // printexportexcel downloads the result through a task link and opens no preview. Only 802
        // was passed, so 801's name never appears.
        assertTrue(out.contains("[download] http://localhost:8080/ierp/api/print/download.do?taskId=") && !out.contains("bos_printpreview"), out);
        assertFalse(out.contains("张三"), out);
    }
}

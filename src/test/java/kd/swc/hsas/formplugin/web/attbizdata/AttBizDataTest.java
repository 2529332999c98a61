/*
 * Exercises the attendance business data form, its summary list and its import and export plugins
 * through HostScript commands, reading the echoed output. Before each test, DATA is replayed; it
 * grants both forms and seeds currencies, items of several data types, employees, employment
 * records (one of them not the current version), records, calculation-task links and summary rows.
 * The tests rely on the ids in DATA. Item 304 and record 503 sit under organization 200 while the
 * rest use 100, and employee number E001 belongs to two employees. Each test opens its own form
 * and chains its commands, so later checks depend on the values that earlier commands set.
 */
package kd.swc.hsas.formplugin.web.attbizdata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class AttBizDataTest {
    /**
     * Rows refer to one another by id. Item 302 allows only currencies 1 and 2, which the picker
     * check relies on, and currency 2 has zero amount precision, which the rounding test needs.
     * Record 801 is linked to two tasks, and link 903 points at summary row 811.
     */
    static final String[] DATA = {
        "grant hsas_attbizdata 47150e89000000ac 100", "grant hsas_attbizdatasummary 47150e89000000ac 100",
        "put bd_currency [{\"id\":1,\"name\":\"人民币\",\"amtprecision\":2},{\"id\":2,\"name\":\"日元\",\"amtprecision\":0},{\"id\":3,\"name\":\"美元\",\"amtprecision\":2}]",
        "put hsbs_attbizitem [{\"id\":301,\"number\":\"CQ\",\"name\":\"出勤天数\",\"datatype\":{\"id\":1010},\"scalelimit\":\"1\",\"maxvalue\":31,\"minvalue\":0,\"attitemtype\":\"1\",\"enable\":\"1\",\"createorg\":{\"id\":100}},"
            + "{\"id\":302,\"number\":\"JBF\",\"name\":\"加班费\",\"datatype\":{\"id\":1020},\"currency\":[1,2],\"attitemtype\":\"1\",\"enable\":\"1\",\"createorg\":{\"id\":100}},"
            + "{\"id\":303,\"number\":\"BZ\",\"name\":\"备注\",\"datatype\":{\"id\":1030},\"attitemtype\":\"0\",\"enable\":\"1\",\"createorg\":{\"id\":100}},"
            + "{\"id\":304,\"number\":\"FGS\",\"name\":\"分公司\",\"datatype\":{\"id\":1050},\"attitemtype\":\"1\",\"enable\":\"1\",\"createorg\":{\"id\":200}}]",
        "put hrpi_employee [{\"id\":11,\"empnumber\":\"E001\",\"name\":\"张三\"},{\"id\":12,\"empnumber\":\"E002\",\"name\":\"李四\"},{\"id\":14,\"empnumber\":\"E001\",\"name\":\"张三旧\"}]",
        "put hrpi_depemp [{\"id\":501,\"number\":\"D001\",\"name\":\"张三-研发\",\"person\":{\"id\":1},\"employee\":{\"id\":11},\"adminorg\":{\"id\":100},\"hrpi_empposorgrel\":{\"id\":601,\"adminorg\":{\"id\":100}},\"iscurrentversion\":\"1\",\"businessstatus\":\"1\"},"
            + "{\"id\":502,\"number\":\"D002\",\"name\":\"李四-销售\",\"employee\":{\"id\":12},\"adminorg\":{\"id\":100},\"hrpi_empposorgrel\":{\"id\":602,\"adminorg\":{\"id\":100}},\"iscurrentversion\":\"1\",\"businessstatus\":\"1\"},"
            + "{\"id\":503,\"number\":\"D003\",\"name\":\"王五-分公司\",\"employee\":{\"id\":13},\"adminorg\":{\"id\":200},\"hrpi_empposorgrel\":{\"id\":603,\"adminorg\":{\"id\":200}},\"iscurrentversion\":\"1\",\"businessstatus\":\"1\"},"
            + "{\"id\":504,\"number\":\"D001\",\"name\":\"张三-旧\",\"employee\":{\"id\":11},\"iscurrentversion\":\"0\"}]",
        "put hsas_attbizdata [{\"id\":801,\"identifynumber\":\"ATT001\",\"attbizitem\":{\"id\":301},\"depemp\":{\"id\":501},\"employee\":{\"id\":11},\"decimalvalue\":21.5,\"usagecount\":2,\"auditstatus\":\"C\"},"
            + "{\"id\":802,\"identifynumber\":\"ATT002\",\"attbizitem\":{\"id\":303},\"depemp\":{\"id\":502},\"employee\":{\"id\":12},\"textvalue\":\"病假\",\"auditstatus\":\"A\"}]",
        "put hsas_calattbizdatarel [{\"id\":901,\"attbizdataid\":801,\"caltask\":{\"id\":701}},{\"id\":902,\"attbizdataid\":801,\"caltask\":{\"id\":702}},{\"id\":903,\"attbizdataid\":811,\"caltask\":{\"id\":701}}]",
        "put hsas_attbizdatasummary [{\"id\":811,\"identifynumber\":\"SUM001\",\"attbizitem\":{\"id\":301},\"attstartdate\":\"2025-01-01\",\"usagecount\":1},"
            + "{\"id\":812,\"identifynumber\":\"SUM002\",\"attbizitem\":{\"id\":302},\"attstartdate\":\"2025-01-10\",\"usagecount\":0},"
            + "{\"id\":813,\"identifynumber\":\"SUM003\",\"attbizitem\":{\"id\":301},\"attstartdate\":\"2025-03-01\",\"usagecount\":0}]"};

    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // The whole array goes to one run call, which replays the lines in order.
        host.run(DATA);
    }

    @Test
    void recordIsEnteredThroughTheEmploymentRecordAndAnAmountItem() throws Exception {
        host.run("open hsas_attbizdata");
        // The item picker leaves out 304 and the employment picker leaves out 王五's record; these
        // are the two rows whose organization is 200 rather than 100.
        String out = host.run("f7 attbizitem", "f7 personfield");
        assertTrue(out.contains("[f7 row] 出勤天数(301)") && out.contains("[f7 row] 备注(303)") && !out.contains("分公司(304)"), out);
        assertTrue(out.contains("[f7 row] 张三-研发(501)") && !out.contains("王五"), out);
        // Choosing record 501 fills employee 11 and organization 100 and enables the organization
        // field; item 302 is an amount item, so the currency field appears and its picker is
        // limited to currencies 1 and 2.
        out = host.run("set personfield 501", "set attbizitem 302", "f7 currency", "set currency 1", "set inputdecimalvalue 88.888", "do save");
        assertTrue(out.contains("[value] employee = 张三(11)") && out.contains("[value] adminorg = (100)") && out.contains("[enable] adminorg = true"), out);
        assertTrue(out.contains("[visible] currency = true") && out.contains("filters [id in [1, 2]]") && !out.contains("美元"), out);
        assertTrue(out.contains("[saved] hsas_attbizdata"), out);
        // After audit, the usage panel becomes visible.
        out = host.run("do audit");
        assertTrue(out.contains("[visible] datasoucepanelap = true"), out);
    }

    @Test
    void switchingAFilledItemAsksFirstAndOkSetsUpTheNewType() throws Exception {
        // Item 301 gets the value 20.55 before the item is switched to 302, and that switch asks
        // for confirmation.
        host.run("open hsas_attbizdata", "set personfield 501", "set attbizitem 301", "set inputdecimalvalue 20.55", "set attbizitem 302");
        // Cancel keeps the old item.
        String out = host.run("answer Cancel", "get attbizitem");
        assertTrue(out.contains("attbizitem = 出勤天数(301)"), out);
        host.run("set attbizitem 302");
        // OK clears the entered value and switches to the amount layout: currency is shown and
        // required, and max value is hidden.
        out = host.run("answer OK");
        assertTrue(out.contains("[value] inputdecimalvalue = null") && out.contains("[visible] currency = true")
            && out.contains("[mustinput] currency true") && out.contains("[visible] maxvalue = false"), out);
    }

    @Test
    void currencyChangeRoundsTheAmountOnlyWhenConfirmed() throws Exception {
        // Switching from currency 1, with precision 2, to currency 2, with precision 0, while an
        // amount is entered asks for confirmation first.
        host.run("open hsas_attbizdata", "set attbizitem 302", "set currency 1", "set inputdecimalvalue 100.456", "set currency 2");
        String out = host.run("answer Cancel", "get currency", "get inputdecimalvalue");
        // After Cancel, both the currency and the unrounded amount are unchanged.
        assertTrue(out.contains("currency = 人民币(1)") && out.contains("inputdecimalvalue = 100.456"), out);
        host.run("set currency 2");
        // On OK, 100.456 is rounded to currency 2's zero decimal places, which gives 100.
        out = host.run("answer OK");
        assertTrue(out.contains("[value] inputdecimalvalue = 100") && out.contains("\"sc\":0"), out);
    }

    @Test
    void employmentRecordDrivesItsFieldsAndTheAdminOrgPicker() throws Exception {
        host.run("open hsas_attbizdata", "set personfield 501");
        // The organization picker is limited to employee 11's records; the test cancels the
        // picker.
        String out = host.run("f7 adminorg");
        assertTrue(out.contains("(employee = 11)") && out.contains("[f7] adminorg cancelled"), out);
        // Clearing the record empties employee and organization and disables the organization
        // field again.
        out = host.run("set personfield null");
        assertTrue(out.contains("[value] employee = null") && out.contains("[value] adminorg = null") && out.contains("[enable] adminorg = false"), out);
    }

    @Test
    void auditedRecordShowsWhereItWasUsed() throws Exception {
        // Record 801 has status C and links to tasks 701 and 702, so the usage panel shows and row
        // 1 holds task 702.
        String out = host.run("open hsas_attbizdata pk=801");
        assertTrue(out.contains("[visible] datasoucepanelap = true") && out.contains("caltask[1] = (702)"), out);
        // Record 802 has status A and uses text item 303, so the panel stays hidden and the text
        // input shows its value.
        out = host.run("close", "open hsas_attbizdata pk=802");
        assertTrue(out.contains("[visible] datasoucepanelap = false") && out.contains("[visible] inputtextvalue = true")
            && out.contains("[value] inputtextvalue = 病假"), out);
    }

    @Test
    void summaryListSearchesByMonthAndUsageAndDrillsIntoUsage() throws Exception {
        host.run("open hsas_attbizdatasummary_list");
        // A range about fourteen months long exceeds the one-year limit, so no list is produced.
        String out = host.run("search monthandyearoption 2025-01-01,2026-03-01");
        assertTrue(out.contains("[error] 为保证查询性能，开始日期和结束日期的跨度不允许超过1年。") && !out.contains("[list]"), out);
        // A one-month range keeps SUM001 and SUM002 and drops SUM003, which starts later.
        out = host.run("search monthandyearoption 2025-01-01,2025-01-31");
        assertTrue(out.contains("2 rows") && !out.contains("SUM003"), out);
        // Usage option 1 keeps only SUM001, the only row with a usage count of 1; the item filter
        // picker is limited to attitemtype 1.
        out = host.run("search usagecountoption 1", "filterf7 attbizitem.id");
        assertTrue(out.contains("1 rows") && out.contains("SUM001") && out.contains("attitemtype in '1'"), out);
        // Drilling into row 811's usage count lists its single link row, 903, in a view without an
        // OK button.
        out = host.run("select 811", "link usagecount");
        assertTrue(out.contains("[list] hsas_calattbizdatarel: 1 rows where [attbizdataid = 811]") && out.contains("[visible] btnok = false"), out);
        // The history button passes the current search to the history form: month option 5, the
        // start date and the usage option.
        out = host.run("close", "do donothing_viewhisatt");
        assertTrue(out.contains("[show] hsas_attbizdatahis") && out.contains("[value] monthandyearoption = 5")
            && out.contains("[value] attstartdate = 2025-01-01") && out.contains("[value] usagecountoption = ,1"), out);
    }

    @Test
    void importKeepsTheFirstEmployeeOfANumberAndSkipsTheDataRuleCheck() throws Exception {
        // Row 1's number E001 is shared by employees 11 and 14, and row 2's E999 matches no
        // employee, so only row 1 saves.
        String out = host.run("import hsas_attbizdata kd.swc.hsas.formplugin.web.attbizdata.AttBizDataImportPlugin "
            + "[{\"identifynumber\":\"IMP1\",\"employee\":\"E001\",\"depemp\":\"D001\"},{\"identifynumber\":\"IMP2\",\"employee\":\"E999\",\"depemp\":\"D002\"}]");
        assertTrue(out.contains("[import] hsas_attbizdata: 1 saved, 1 failed") && out.contains("row 2: employee E999: 未找到"), out);
        // Neither a multiple-match message nor a data-rule permission message may appear for the
        // shared number.
        assertFalse(out.contains("匹配到") || out.contains("无数据规则权限"), out);
        // The export adds depempnumber from each employment record; the imported row has no text
        // value and exports D001.
        out = host.run("export hsas_attbizdata kd.swc.hsas.formplugin.web.attbizdata.AttBizDataExportPlugin identifynumber,inputtextvalue,depempnumber");
        assertTrue(out.contains("identifynumber=ATT002 inputtextvalue=病假 depempnumber=D002") && out.contains("identifynumber=IMP1 inputtextvalue=null depempnumber=D001")
            && out.contains("rows, serial)"), out);
    }
}

/*
 * Checks the bulk import of accumulated results from uploaded sheets, in two modes. New rows
 * create or overwrite a result keyed by employee, accumulator and start date. Override rows add an
 * adjustment to an existing instance. Each sheet is built inline as a JSON array of two header
 * rows followed by data rows from the helpers, and is uploaded from the import window on the
 * list-entry page. The tests read counts, per-row errors and saved ids from the output text, then
 * reopen saved results to read their values.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** Accumulated results imported from Excel through the import settings window, on the data of scripts/accresultimport.txt. */
class AccResultImportTest {
    /**
     * The first header row holds the field keys and the second the shown titles, and both are
     * inner arrays. Each row helper starts with a comma, so data rows can be appended straight
     * after this constant.
     */
    private static final String NEW_HEAD = "[\"employee.person.number\",\"salaryfile.number\",\"employee.person.name\",\"acc.number\","
        + "\"acc.name\",\"instancenum\",\"startdate\",\"enddate\",\"currency.name\",\"resultvalue\"],"
        + "[\"工号\",\"档案编号\",\"姓名\",\"累加器编码\",\"累加器名称\",\"累加实例号\",\"累加开始日期\",\"累加结束日期\",\"币种\",\"累加结果值\"]";
    /**
     * Adds five dimension columns, the adjust amount and the reason to both header rows by
     * rewriting their last entries, which gives 17 columns. A sheet whose header does not fit the
     * chosen mode fails the template check.
     */
    private static final String ADJUST_HEAD = NEW_HEAD.replace("\"resultvalue\"]", "\"resultvalue\",\"dimension1\",\"dimension2\","
        + "\"dimension3\",\"dimension4\",\"dimension5\",\"adjustamount\",\"adjustreason\"]").replace("\"累加结果值\"]",
        "\"累加结果值\",\"累加子维度1\",\"累加子维度2\",\"累加子维度3\",\"累加子维度4\",\"累加子维度5\",\"调整值\",\"调整原因\"]");

    private static HostScript host() throws Exception {
        HostScript host = new HostScript();
        // Replays only the put and grant lines that come before the script's first open line, so
        // the script's data exists but none of its form steps run.
        for (String line : Files.readAllLines(Paths.get("scripts/accresultimport.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("open")) {
                break;
            }
            if (line.startsWith("put") || line.startsWith("grant")) {
                host.run(line);
            }
        }
        host.run("open hsas_accresultlistentry");
        return host;
    }

    /** A new-mode row: employee, file, accumulator, start date, currency, value. */
    private static String row(String emp, String file, String acc, String start, String currency, String value) {
        // Builds the ten cells of NEW_HEAD with name, accumulator name and end date null and the
        // instance always "1". The end date is derived on import: the first test shows 2025-01-01
        // giving 2025-12-31.
        return ",[" + q(emp) + "," + q(file) + ",null," + q(acc) + ",null,\"1\"," + q(start) + ",null," + q(currency) + ","
            + q(value) + "]";
    }

    /** An adjust-mode row: employee, file, accumulator, instance, adjust value, reason. */
    private static String adjust(String emp, String file, String acc, String instance, String value, String reason) {
        // Builds the 17 cells of ADJUST_HEAD with the two dates, the currency, the result value
        // and all five dimensions null, so only the key columns, the adjust amount and the reason
        // carry data.
        return ",[" + q(emp) + "," + q(file) + ",null," + q(acc) + ",null," + q(instance)
            + ",null,null,null,null,null,null,null,null,null," + q(value) + "," + q(reason) + "]";
    }

    private static String q(String text) {
        // Text is quoted without escaping, so a value must not contain quotes or backslashes; null
        // becomes a bare JSON null.
        return text == null ? "null" : "\"" + text + "\"";
    }

    /** The ids of the accumulated results saved in this output. */
    private static java.util.List<String> saved(String out) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        // Ids are collected in output order, and the tests index them as upload order.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[saved\\] hsas_accresult (\\d+)").matcher(out);
        while (m.find()) {
            ids.add(m.group(1));
        }
        return ids;
    }

    private static String importNew(HostScript host, String rows) throws Exception {
        // Uploads in the window's default mode, which the first test shows to be new, and closes
        // the window in the same run.
        return host.run("do donothing_importdata", "upload [" + NEW_HEAD + rows + "]", "close");
    }

    @Test
    void newResultsAreImportedRoundedAndLogged() throws Exception {
        HostScript host = host();
        String out = importNew(host, row("E001", null, "ACC301", "2025-01-01", "CNY", "1200.456")
            + row("E002", "SF002", "ACC302", "2025-01-01", null, "36.12345"));
        assertTrue(out.contains("[value] importtype = new") && out.contains("[import] 2 rows imported, 0 failed"), out);
        assertTrue(out.contains("[importlog] IMPORT_ACCRESULT_") && out.contains("total 2, failed 0"), out);
        // saved(out) reads the upload output before out is reassigned, because arguments are
        // evaluated before the call. 1200.456 comes back as 1200.46 and 36.12345 as 36.1235, so
        // each value is rounded to its own scale.
        out = host.run("open hsas_accresult pk=" + saved(out).get(0) + " status=VIEW", "get resultvalue", "get enddate",
            "get adjustdescript 0", "open hsas_accresult pk=" + saved(out).get(1) + " status=VIEW", "get resultvalue");
        assertTrue(out.contains("resultvalue = 1200.46") && out.contains("enddate = 2025-12-31")
            && out.contains("adjustdescript = 初始化") && out.contains("resultvalue = 36.1235"), out);
        out = host.run("focus hsas_accresultlistentry", "do donothing_importdetails");
        assertTrue(out.contains("[list] bos_importlog: 1 rows") && out.contains("name=累加结果批量导入详情"), out);
    }

    @Test
    void adjustmentsAddEntryRowsAndSumIntoTheResult() throws Exception {
        HostScript host = host();
        // A base of 50 is imported, then adjustments of 100 and -0.4567 sum to 149.5433. Entry row
        // 0 is the initial value, row 1 the first adjustment and row 2 the second.
        String id = saved(importNew(host, row("E001", "SF001", "ACC302", "2025-01-01", null, "50"))).get(0);
        String out = host.run("do donothing_importdata", "set importtype override", "upload [" + ADJUST_HEAD
            + adjust("E001", "SF001", "ACC302", "1", "100", "补发") + adjust("E001", "SF001", "ACC302", "1", "-0.4567", "扣回") + "]",
            "close", "open hsas_accresult pk=" + id + " status=VIEW", "get resultvalue", "get adjustamount 2", "get adjustdescript 1");
        assertTrue(out.contains("[import] 2 rows imported, 0 failed") && out.contains("resultvalue = 149.5433")
            && out.contains("adjustamount = -0.4567") && out.contains("adjustdescript = 补发"), out);
    }

    @Test
    void aSheetOfTheOtherModeIsRefusedByTheTemplateCheck() throws Exception {
        HostScript host = host();
        // Each mode refuses the other mode's header, whichever way round they are paired.
        String out = host.run("do donothing_importdata", "set importtype override",
            "upload [" + NEW_HEAD + row("E001", null, "ACC301", "2025-01-01", null, "1") + "]");
        assertTrue(out.contains("[error] 导入模板格式错误") && out.contains("refused: the sheet did not pass the template check"), out);
        out = host.run("set importtype new", "upload [" + ADJUST_HEAD + adjust("E001", "SF001", "ACC302", "1", "1", "x") + "]");
        assertTrue(out.contains("refused: the sheet did not pass the template check"), out);
    }

    @Test
    void newModeRowsFailOnEachCheck() throws Exception {
        HostScript host = host();
        // ACC306 is given a dimension item, so its row later fails as an accumulator with
        // sub-dimensions.
        host.run("put hsas_accumulator {\"id\":306,\"number\":\"ACC306\",\"datatype\":{\"id\":1020},\"periodtype\":\"1\","
            + "\"accdimension\":\"1\",\"startmonth\":\"1\",\"startday\":1,\"createorg\":{\"id\":100},\"accdimitementry\":[{\"dimitem\":\"costcenter\"}]}");
        String out = importNew(host, row(null, null, "ACC301", "2025-01-01", null, "1")
            + row("E009", null, "ACC301", "2025-01-01", null, "1")
            + row("E001", null, "ACC999", "2025-01-01", null, "1")
            + row("E001", null, "ACC304", "2025-01-01", null, "1")
            + row("E002", null, "ACC305", "2025-01-01", null, "1")
            + row("E001", "SF002", "ACC302", "2025-01-01", null, "1")
            + row("E001", null, "ACC301", "2025-02-01", null, "1")
            + row("E001", null, "ACC301", "2025-01-01", "USD", "1")
            + row("E001", null, "ACC301", "2025-01-01", null, "12345678901234")
            + row("E001", null, "ACC301", "2025-01-01", null, "abc")
            + row("E001", null, "ACC306", "2025-01-01", null, "1")
            + row("E002", null, "ACC301", "2025-01-01", null, "1") + row("E002", null, "ACC301", "2025-01-01", null, "2"));
        // Data rows count from 3 because the two header rows come first. 12345678901234 has 14
        // digits before the point against a limit of 13. The last two rows share an employee and
        // an accumulator, so both fail as duplicates.
        assertTrue(out.contains("[import] 0 rows imported, 13 failed"), out);
        for (String message : new String[] {"row 3: 工号必填", "row 4: 未找到该计薪人员", "row 5: 未找到累加器",
            "row 6: 不允许对累加频度为“按薪资期间”", "row 7: 该累加器不在用户权限内", "row 8: 计薪人员与薪资档案不匹配",
            "row 9: “累加开始日期”请与累加器", "row 10: 不存在该币种", "row 11: 输入的数字超过了小数点前13位",
            "row 12: 请录入数值格式的“累加结果值”", "row 13: 无法新增带有累加子维度", "row 14: 当前人员和累加器在文件中存在2条重复的数据",
            "row 15: 当前人员和累加器在文件中存在2条重复的数据"}) {
            assertTrue(out.contains("[import] " + message), message + "\n" + out);
        }
    }

    @Test
    void anExistingInstanceIsUpdatedUnlessItHasDetailsOrThePersonIsBusy() throws Exception {
        HostScript host = host();
        java.util.List<String> ids = saved(importNew(host, row("E001", null, "ACC301", "2025-01-01", null, "10")
            + row("E002", null, "ACC301", "2025-01-01", null, "20")));
        // A detail row on the E002 result and a calculation mutex on person index 552 mean the
        // next upload updates only E001 to 99, while the E002 row fails as busy. Moving the mutex
        // to index 0 then lets the E002 retry reach the detail check.
        host.run("put hsas_accdetails {\"id\":1101,\"accresult\":{\"id\":" + ids.get(1) + "},\"currentvalue\":5}",
            "put hsas_salarycalmutex {\"id\":1301,\"personindexid\":\"552L\",\"type\":\"1\"}");
        String out = importNew(host, row("E001", null, "ACC301", "2025-01-01", null, "99") + row("E002", null, "ACC301", "2025-01-01", null, "1"));
        assertTrue(out.contains("[import] 1 rows imported, 1 failed") && out.contains("row 4: 该人员正在薪资核算中"), out);
        host.run("put hsas_salarycalmutex {\"id\":1301,\"personindexid\":\"0L\",\"type\":\"1\"}");
        out = importNew(host, row("E002", null, "ACC301", "2025-01-01", null, "1"));
        assertTrue(out.contains("row 3: 当前累加实例中已存在通过薪资核算生成的累加明细结果"), out);
        out = host.run("open hsas_accresult pk=" + ids.get(0) + " status=VIEW", "get resultvalue", "get adjustamount 0", "get adjustamount 1");
        // An overwrite replaces the initial entry: row 0 holds 99.0000 and row 1 is null, so no
        // adjustment row is added.
        assertTrue(out.contains("resultvalue = 99.0000")
            && out.endsWith("adjustamount = 99.0000\n  [value] adjustamount = null"), out);
    }

    @Test
    void adjustRowsFailOnScaleAndOnAKeyThatMatchesNoResult() throws Exception {
        HostScript host = host();
        importNew(host, row("E002", "SF002", "ACC302", "2025-01-01", null, "1"));
        // 1.123456 has more decimals than the allowed scale, and instance 2 matches no result.
        // Only the third row, 0.5, is saved.
        String out = host.run("do donothing_importdata", "set importtype override", "upload [" + ADJUST_HEAD
            + adjust("E002", "SF002", "ACC302", "1", "1.123456", "精度") + adjust("E002", "SF002", "ACC302", "2", "1", "实例")
            + adjust("E002", "SF002", "ACC302", "1", "0.5", "补") + "]");
        assertTrue(out.contains("[import] 1 rows imported, 2 failed") && out.contains("row 3: “调整值”导入数据的数据精度超过")
            && out.contains("row 4: 与累加结果表关键字不匹配"), out);
    }
}

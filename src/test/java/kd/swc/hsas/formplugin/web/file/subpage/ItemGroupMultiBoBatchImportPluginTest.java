/*
 * Tests importing item group settings for salary files from a sheet. ImportSheet writes the rows,
 * and importRows runs the import dialog on hsas_itemgrpcfg and returns its output. File SF001 is
 * audited with a current setting 501 for group 41, while SF002, SF003 and SF004 are in statuses A,
 * E and B. Tests check that an import versions an existing setting or adds a new one, that each
 * kind of bad row is refused with its own message, and that a group outside the user's org rights
 * is refused.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsas.formplugin.ImportSheet;

class ItemGroupMultiBoBatchImportPluginTest {
    /**
     * The sheet head is three lines: the form title, the field keys and the labels, with columns
     * separated by a vertical bar. Data lines use the same column order, and because of the three
     * head lines the first data row is reported as row 4.
     */
    private static final String HEAD = "项目资格组设置 # hsas_itemgrpcfg\nnumber|empname|empnumber|bsed|type|itemgrp.name|description\n编码|姓名|工号|生效日期|方式|资格组|备注";
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("grant hsas_salaryfile 47150e89000000ac all",
            "put hrpi_employee [{\"id\":11,\"empnumber\":\"E001\",\"showname\":\"张三\"}]",
            "put hsas_salaryfile [{\"id\":31,\"number\":\"SF001\",\"employee\":{\"id\":11},\"status\":\"C\",\"firstbsed\":\"2024-01-01\",\"payrollregion\":{\"id\":1},\"iscurrentversion\":\"1\"},"
                + "{\"id\":32,\"number\":\"SF002\",\"status\":\"A\",\"iscurrentversion\":\"1\"},{\"id\":33,\"number\":\"SF003\",\"status\":\"E\",\"iscurrentversion\":\"1\"},"
                + "{\"id\":34,\"number\":\"SF004\",\"status\":\"B\",\"iscurrentversion\":\"1\"}]",
            "put hsas_itemgroup [{\"id\":41,\"name\":\"技术组\",\"status\":\"C\",\"iscurrentversion\":\"1\",\"firstbsed\":\"2024-06-01\",\"areatype\":\"2\",\"country\":{\"id\":1},\"org\":{\"id\":100}},"
                + "{\"id\":42,\"name\":\"草稿组\",\"status\":\"A\",\"iscurrentversion\":\"1\"}]",
            "put hsas_itemgrpcfg [{\"id\":501,\"boid\":501,\"salaryfile\":{\"id\":31},\"type\":\"2\",\"itemgrp\":{\"id\":41},\"bsed\":\"2024-06-01\",\"status\":\"C\",\"iscurrentversion\":\"1\"}]");
    }

    /**
     * Joins the head and rows, splits them into sheet lines, and runs the whole import in one
     * call, closing the form afterwards.
     */
    private String importRows(String... rows) throws Exception {
        String file = ImportSheet.write((HEAD + "\n" + String.join("\n", rows)).split("\n"));
        return host.run("open hsas_itemgrpcfg", "do do_importdata", "upload btnupload " + file, "click btnok", "close");
    }

    /**
     * SF001 gets a new current version of setting 501, and its old version ends the day before the
     * new effective date and is marked non-current. SF002 has no setting, so its row is added as a
     * new current one; with type 0 its group stays empty even though the sheet names one.
     */
    @Test
    void importFromTheListVersionsAuditedFilesAndAddsNewOnes() throws Exception {
        host.run("grant hsas_itemgrpcfg 47150e89000000ac all");
        String out = importRows("SF001|张三|E001|2025-03-01|2|技术组|调岗", "SF002|||2025-02-01|0|技术组|");
        assertTrue(out.contains("[import] hsas_itemgrpcfg: 2 rows, 2 imported, 0 with errors"), out);
        assertTrue(out.contains("[row] id=501 salaryfile=SF001(31) itemgroup=null datastatus=null itemgrp=技术组(41) bsed=2025-03-01 bsled=null iscurrentversion=1")
            && out.contains("itemgrp=技术组(41) bsed=2024-06-01 bsled=2025-02-28 iscurrentversion=0"), out);
        assertTrue(out.contains("salaryfile=SF002(32) itemgroup=null datastatus=null itemgrp=null bsed=2025-02-01 bsled=null iscurrentversion=1"), out);
    }

    /**
     * Each row breaks one rule, in this order: unknown file, abandoned file, submitted file, name
     * not matching the file's employee, number not matching, date before the file's first
     * effective date, type 2 with no group, a draft group, and a date before the group's first
     * effective date. The errors are therefore listed as rows 4 to 12.
     */
    @Test
    void rowsThatDoNotMatchTheFileOrAnAuditedGroupAreRefused() throws Exception {
        String out = importRows("SF009|||2025-03-01|0||", "SF003|||2025-03-01|0||", "SF004|||2025-03-01|0||",
            "SF001|李四||2025-03-01|2|技术组|", "SF001||E009|2025-03-01|2|技术组|", "SF001|||2023-03-01|2|技术组|",
            "SF001|||2025-03-01|2||", "SF001|||2025-03-01|2|草稿组|", "SF001|||2024-03-01|2|技术组|");
        assertTrue(out.contains("[import] hsas_itemgrpcfg: 9 rows, 0 imported, 9 with errors"), out);
        String[] errors = {"row 4: 薪资档案不存在或当前用户没有该薪资档案的权限。", "row 5: 薪资档案已废弃，不允许修改。", "row 6: 薪资档案已提交，不允许修改。",
            "row 7: 无法匹配到相同的档案。", "row 8: 无法匹配到相同的档案。", "row 9: 生效日期应晚于或等于薪资档案最早生效日期。",
            "row 10: 当项目资格组类型为“指定”时，“项目资格组”为必填项。", "row 11: 匹配不到已审核且可用的项目资格组。",
            "row 12: 生效日期必须大于或等于项目资格组最早生效日期。"};
        for (String error : errors) {
            assertTrue(out.contains("[import error] " + error), error + "\n" + out);
        }
        assertFalse(out.contains("[saved]"), out);
    }

    /**
     * The grant names 200 instead of all, while group 41 belongs to org 100, so the row is
     * refused.
     */
    @Test
    void anItemGroupOfAnOrgOutsideTheUsersRightsIsRefused() throws Exception {
        host.run("grant hsas_itemgrpcfg 47150e89000000ac 200");
        String out = importRows("SF001|||2025-03-01|2|技术组|");
        assertTrue(out.contains("[import error] row 4: 当前用户没有该项目资格组所在算发薪管理组织权限。"), out);
    }
}

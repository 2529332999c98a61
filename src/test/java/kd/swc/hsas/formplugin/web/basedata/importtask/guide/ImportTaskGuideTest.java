/*
 * Moves task 21's staging rows (hsas_temporarydata) through the guide's operations:
 * pre-processing, check, audit, unaudit, write-in and unwrite-in. The expected outcomes depend on
 * permission grants, on the task not being closed, and on the status of each row. The rows helper
 * seeds three rows with given statuses and opens the guide with template 0, while TPL seeds
 * template 7 with a number field and two items for the column and download tests. The last tests
 * cover file upload with its checks, the template download, and the import result form with its
 * failure file.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class ImportTaskGuideTest {
    /**
     * Row 901 names the seeded payroll group and file SF001, 902 names the file SF404 that is not
     * seeded, and 903 names a group and file that do not both exist; the checks below rely on
     * these differences.
     */
    private static final String ROW = "{\"id\":%d,\"importtask\":{\"id\":21},\"datastatus\":\"%s\",\"payrollgroup\":\"%s\",\"salaryfilenumber\":\"%s\"}";
    /**
     * Entries of item types 0, 1 and 4 must show up as the columns salaryfilenumber, sl12 and ft3.
     */
    private static final String TPL = "put hsas_migrationtpl [{\"id\":7,\"entryentity\":[{\"itemtype\":\"0\",\"fieldkey\":\"salaryfilenumber\",\"itemname\":\"档案编号\","
        + "\"datatype\":1030},{\"itemtype\":\"1\",\"itemid\":12,\"itemname\":\"基本工资\",\"datatype\":1010},{\"itemtype\":\"4\",\"itemid\":3,\"itemname\":\"入职日期\",\"datatype\":1050}]}]";
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put hbss_empgroup [{\"id\":1010,\"name\":\"默认员工组\"}]", "put hsas_payrollgrp [{\"id\":51,\"name\":\"总部\"}]",
            "put hsas_salaryfile [{\"id\":31,\"number\":\"SF001\"},{\"id\":32,\"number\":\"SF002\"}]",
            "put hsas_importtask [{\"id\":21,\"name\":\"迁移\",\"taskstatus\":\"1\",\"writetasktype\":\"1\"}]");
    }

    /**
     * Each call replaces the three staging rows and reopens the guide, so a test can reset
     * statuses partway through.
     */
    private void rows(String s1, String s2, String s3) throws Exception {
        host.run("put hsas_temporarydata [" + String.format(ROW, 901, s1, "总部", "SF001") + "," + String.format(ROW, 902, s2, "总部", "SF404") + ","
            + String.format(ROW, 903, s3, "别处", "SF002") + "]",
            "open hsas_importtaskguide importTaskId=21L importTaskName=迁移 creator=\"1\" writetasktype=\"1\" migrationtplId=0L");
    }

    @Test
    void preDealThenCheckMoveTheRowsAndRecordFailures() throws Exception {
        rows("0", "0", "0");
        host.run("grant hsas_importtask 2PAWI4KR1R18 all", "grant hsas_importtask 2PAWOQ7PIDRD all");
        // The list is opened only after a pause, so it shows the rows once pre-processing has run.
        String out = host.run("do donothing_datapredeal", "sleep 1", "close", "open hsas_temporarydata_list", "close");
        // Pre-processing covers all 3 rows; 901, whose group exists, ends at 1, and 903, whose
        // group does not, ends at 2.
        assertTrue(out.contains("[show] hsas_datacheckprogress (Modal) {importTaskId=21, totalCount=3") && out.contains("progressType=3")
            && out.contains("id=901 name=null salaryfilenumber=SF001 payrollgroup=总部 datastatus=1") && out.contains("payrollgroup=别处 datastatus=2"), out);
        // The check moves 901, with its existing file, to 3 and 902, whose file SF404 is missing,
        // to 2.
        out = host.run("do donothing_check", "close", "open hsas_temporarydata_list", "close");
        assertTrue(out.contains("progressType=4") && out.contains("salaryfilenumber=SF001 payrollgroup=总部 datastatus=3")
            && out.contains("salaryfilenumber=SF404 payrollgroup=总部 datastatus=2"), out);
        // The first view fails on permission; after the grant, the list shows task 21's 2 verify
        // records.
        out = host.run("do donothing_viewverifyreport", "grant hsas_importtask 2PAWR=M+=PVS all", "do donothing_viewverifyreport");
        assertTrue(out.contains("“查看报告”权限") && out.contains("[list] hsas_verifyrecord: 2 rows where [importtask.id = 21]"), out);
    }

    @Test
    void operationsNeedTheirPermissionAndRowsInTheRightStatus() throws Exception {
        rows("1", "1", "1");
        // With no grants yet, pre-processing reports the missing permission and is cancelled.
        String out = host.run("do donothing_datapredeal");
        assertTrue(out.contains("[error] 无“历史数据迁移任务”的“数据预处理”权限") && out.contains("cancelled"), out);
        // Once allowed, it still refuses because no row is in the imported status 0.
        out = host.run("grant hsas_importtask 2PAWI4KR1R18 all", "do donothing_datapredeal");
        assertTrue(out.contains("所有数据的数据状态都不是已导入状态") && !out.contains("[show]"), out);
        // Row 901 is at 1, not at the checked status 3, so audit is refused.
        out = host.run("grant hsas_importtask 47162f66000000ac all", "select 901", "do donothing_audit");
        assertTrue(out.contains("[tip] 仅能审核数据状态为校验成功的数据。") && out.contains("donothing_audit cancelled"), out);
        // Rewriting the task with status 7 makes the same operation report the task as closed.
        out = host.run("put hsas_importtask [{\"id\":21,\"name\":\"迁移\",\"taskstatus\":\"7\"}]", "do donothing_datapredeal");
        assertTrue(out.contains("[error] 任务已关闭，无法操作。"), out);
    }

    @Test
    void auditMovesTheCheckedRowsOfTheSelectionAndUnauditMovesThemBack() throws Exception {
        rows("3", "3", "2");
        host.run("grant hsas_importtask 47162f66000000ac all", "grant hsas_importtask 47165e8e000000ac all");
        // Only selected rows at status 3 move to 4, so 902, which is not selected, stays at 3 and
        // 903 stays at 2.
        String out = host.run("select 901,903", "do donothing_audit");
        assertTrue(out.contains("审核成功。") && out.contains("id=901 datastatus=4") && out.contains("id=902 datastatus=3")
            && out.contains("id=903 datastatus=2"), out);
        // Unaudit moves 901 back from 4 to 3.
        out = host.run("select 901", "do donothing_unaudit");
        assertTrue(out.contains("反审核成功。") && out.contains("id=901 datastatus=3"), out);
    }

    @Test
    void writeInNeedsEveryRowAuditedAndUnwriteTakesBackTheSelected() throws Exception {
        rows("4", "3", "4");
        host.run("grant hsas_importtask 2PAWPH3B1PUM all", "grant hsas_importtask 2PAWQHQVKI08 all");
        // Write-in takes no selection and is refused while any row, here 902, is not audited.
        String out = host.run("do donothing_writein");
        assertTrue(out.contains("导入记录的数据状态均为“已审核”才可进行写入。") && !out.contains("[show]"), out);
        // With 902 already at 5, only the two rows at 4 are written (totalCount 2), and none are
        // left at 4.
        rows("4", "5", "4");
        out = host.run("do donothing_writein", "close", "open hsas_temporarydata_list", "close");
        assertTrue(out.contains("totalCount=2") && out.contains("progressType=5") && !out.contains("datastatus=4"), out);
        // Unwrite-in on 902 and 903 returns both to 4, while unselected 901 stays at 5.
        out = host.run("select 902,903", "do donothing_unwritein", "close", "open hsas_temporarydata_list", "close");
        assertTrue(out.contains("totalCount=2") && out.contains("progressType=6") && out.contains("SF001 payrollgroup=总部 datastatus=5")
            && out.contains("SF404 payrollgroup=总部 datastatus=4") && out.contains("SF002 payrollgroup=别处 datastatus=4"), out);
    }

    @Test
    void uploadedFileBecomesStagingRowsAfterItsChecks() throws Exception {
        host.run("grant hsas_importtask 2PAWH9DYXXLZ all",
            "open hsas_importtaskguide importTaskId=21L importTaskName=迁移 creator=\"1\" writetasktype=\"1\" migrationtplId=0L orgId=\"100\"",
            "do donothing_import");
        // OK with no upload errors first; the file with an empty number then fails on its fourth
        // row.
        String out = host.run("click btnok", "upload btnupload scripts/importtaskguide-empty-number.xlsx", "click btnok");
        assertTrue(out.contains("[error] 请先上传数据文件后操作。") && out.contains("[error] 第4行档案编号不能为空。"), out);
        // After a reset, the valid file brings in 3 rows and leaves them in the list.
        out = host.run("click btnresetfile", "upload btnupload scripts/importtaskguide.xlsx", "click btnok", "close");
        assertTrue(out.contains("returns {importTaskId=21, totalCount=3") && out.contains("progressType=22")
            && out.contains("[list] hsas_temporarydata: 3 rows where [importtask = 21]"), out);
    }

    @Test
    void theRowListShowsTheTemplateItemsAsColumns() throws Exception {
        // Row 902's item 3 has no value, so its ft3 cell must come out null.
        String out = host.run(TPL, "put hsas_temporarydata [{\"id\":901,\"importtask\":{\"id\":21},\"datastatus\":\"0\",\"salaryfilenumber\":\"SF001\",\"itementry\":[{\"itemtype\":\"1\",\"itemid\":12,\"datatype\":1010,\"itemvalue\":\"8000\"},"
            + "{\"itemtype\":\"4\",\"itemid\":3,\"datatype\":1050,\"itemvalue\":\"2020-03-01\"}]},{\"id\":902,\"importtask\":{\"id\":21},\"datastatus\":\"0\",\"salaryfilenumber\":\"SF002\","
            + "\"itementry\":[{\"itemtype\":\"1\",\"itemid\":12,\"datatype\":1010,\"itemvalue\":\"9500.50\"},{\"itemtype\":\"4\",\"itemid\":3,\"datatype\":1050}]}]",
            "open hsas_importtaskguide importTaskId=21L importTaskName=迁移 creator=\"1\" writetasktype=\"1\" migrationtplId=7L");
        assertTrue(out.contains("[columns] [datastatus, caltaskname, salaryfilenumber, sl12, ft3]")
            && out.contains("ImportTaskGuideEntityTypeBillList of hsas_temporarydata binds [datastatus, caltaskname, salaryfilenumber, sl12, ft3]")
            && out.contains("id=901 datastatus=0 caltaskname=null salaryfilenumber=SF001 sl12=8000 ft3=2020-03-01")
            && out.contains("id=902 datastatus=0 caltaskname=null salaryfilenumber=SF002 sl12=9500.50 ft3=null"), out);
    }

    @Test
    void theTemplateDownloadHasTheTemplateItemsAndTheirUploadedValuesShowInTheRows() throws Exception {
        String out = host.run(TPL, "grant hsas_importtask 2PAWH9DYXXLZ all", "open hsas_importtaskguide importTaskId=21L importTaskName=迁移 "
            + "creator=\"1\" writetasktype=\"1\" migrationtplId=7L orgId=\"100\"", "do donothing_import", "click btndownload");
        // The download path follows the 11-character marker "[download] " in the output.
        File file = new File(URI.create(out.substring(out.indexOf("[download] ") + 11).trim()));
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(file))) {
            // Row 2 sits below the header rows; row 0 carries item names, so column 4 holds the
            // amount under the item 12 header checked below.
            Row row = book.getSheetAt(0).createRow(2);
            String[] values = {"SF001", "张三", "", "", "8000", "2020-03-01"};
            for (int col = 0; col < values.length; col++) {
                row.createCell(col).setCellValue(values[col]);
            }
            assertEquals("基本工资", book.getSheetAt(0).getRow(0).getCell(4).getStringCellValue());
            // The edited workbook overwrites the downloaded file, which is then uploaded back.
            book.write(new FileOutputStream(file));
        }
        out = host.run("upload btnupload " + file.getPath(), "click btnok", "close");
        assertTrue(out.contains("salaryfilenumber=SF001 sl12=8000 ft3=2020-03-01"), out);
    }

    @Test
    void importResultHidesTheFailuresWhenNoneAndDownloadsTheirFileOnceWritten() throws Exception {
        // A zero fail count must hide the error detail link.
        String out = host.run("open hsas_taskguideimporting successCout=\"3\" failCout=\"0\" cacheKey=\"21_1\"");
        assertTrue(out.contains("[text] successcount = 3") && out.contains("[visible] errordetail = false"), out);
        // The first click comes before the cache holds a file URL and must report that the file is
        // still being generated; after import_cache_ plus the cacheKey is filled, the click
        // downloads it.
        out = host.run("close", "open hsas_taskguideimporting successCout=\"2\" failCout=\"1\" cacheKey=\"21_2\"", "click errordetail",
            "cache import_cache_21_2 fileUrl /tmp/21_2_fail.xlsx", "click errordetail");
        assertTrue(!out.contains("[visible] errordetail = false") && out.contains("[error] 正在生成失败文件中，请稍后再试。")
            && out.contains("[download] /tmp/21_2_fail.xlsx"), out);
    }
}

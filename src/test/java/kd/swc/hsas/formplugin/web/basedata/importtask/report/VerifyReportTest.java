/*
 * Checks the verify report form for task 21. Record 31 counts 5 total, 2 succeeded and 3 failed,
 * and has three details with different error elements. Record 32 has no failures. The tests cover
 * the counts per kind, paging, the export, the hidden detail, a task that no longer exists, and
 * the fail count link that reopens the guide on a record's rows.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class VerifyReportTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put hsas_importtask [{\"id\":21,\"name\":\"2023年薪资\",\"creator\":{\"id\":1}}]",
            "put hsas_verifyrecord [{\"id\":31,\"importtask\":{\"id\":21},\"operationtype\":\"1\",\"totalcount\":5,\"sucesscount\":2,\"failcount\":3},"
                + "{\"id\":32,\"importtask\":{\"id\":21},\"operationtype\":\"0\",\"totalcount\":2,\"sucesscount\":2,\"failcount\":0}]",
            "put hsas_verifydetail [{\"id\":41,\"verifyrecord\":{\"id\":31},\"name\":\"张三\",\"errorelement\":\"payrollgroup\",\"failmsg\":\"核算组不存在\"},"
                + "{\"id\":42,\"verifyrecord\":{\"id\":31},\"name\":\"李四\",\"errorelement\":\"salaryfile\"},"
                + "{\"id\":43,\"verifyrecord\":{\"id\":31},\"name\":\"王五\",\"errorelement\":\"calperiod\"}]");
    }

    @Test
    void reportCountsFailuresByKindAndExportsThem() throws Exception {
        // Each of the three details lands in its own per-kind counter, so fail1, fail3 and fail5
        // are 1 each, and one page shows all three rows.
        String out = host.run("open hsas_verifyreport verifyReportId=31L importTaskId=21L");
        assertTrue(out.contains("totalcount = 5") && out.contains("failcount = 3") && out.contains("fail1count = 1")
            && out.contains("fail3count = 1") && out.contains("fail5count = 1") && out.contains("[page] entryentity 1 of 3 rows: 3 shown"), out);
        // The export shows a progress modal over the 3 rows and, after the pause, a download whose
        // file name carries the export title.
        out = host.run("do donothing_export", "sleep 4");
        assertTrue(out.contains("[show] hsas_caltableexportprog (Modal)") && out.contains("totalCount=3")
            && out.contains("[download] file:") && out.contains("历史数据迁移失败详细信息导出_"), out);
    }

    @Test
    void reportWithoutFailuresHidesTheDetailAndAMissingTaskIsTold() throws Exception {
        // Record 32 has no failures, so the detail panel is hidden and no per-kind counts appear.
        String out = host.run("open hsas_verifyreport verifyReportId=32L importTaskId=21L");
        assertTrue(out.contains("[visible] faildetaillap = false") && !out.contains("fail1count"), out);
        // Task 29 is not seeded, so clicking the fail count reports missing data and opens
        // nothing.
        out = host.run("close", "open hsas_verifyreport verifyReportId=31L importTaskId=29L", "click failcount");
        assertTrue(out.contains("[error] 数据已不存在。") && !out.contains("[show]"), out);
    }

    @Test
    void failCountReopensTheGuideOnThisRecord() throws Exception {
        // Only detail 41 points to a staging row (951), so staging row 954 must not match.
        String out = host.run("put hsas_importtask [{\"id\":21,\"name\":\"2023年薪资\",\"org\":{\"id\":100},\"writetasktype\":\"1\"}]",
            "put hsas_temporarydata [{\"id\":951,\"importtask\":{\"id\":21}},{\"id\":954,\"importtask\":{\"id\":21}}]",
            "put hsas_verifydetail [{\"id\":41,\"verifyrecord\":{\"id\":31},\"temporarydata\":951}]",
            "open hsas_verifyreport verifyReportId=31L importTaskId=21L", "click failcount");
        // The guide filters on the staging ids of record 31's details; the two details without one
        // give 0, so only row 951 is listed.
        assertTrue(out.contains("[show] hsas_importtaskguide (MainNewTabPage) {importTaskId=21, importTaskName=2023年薪资")
            && out.contains("innerrefresh done") && out.contains("[list] hsas_temporarydata: 1 rows where [importtask = 21, id in [951, 0, 0]]"), out);
        // Importing from the reopened guide behaves like a fresh import and returns 3 rows.
        out = host.run("grant hsas_importtask 2PAWH9DYXXLZ all", "do donothing_import", "upload btnupload scripts/importtaskguide.xlsx", "click btnok");
        assertTrue(out.contains("[close] hsas_taskguideimport returns {importTaskId=21, totalCount=3"), out);
    }
}

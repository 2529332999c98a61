/*
 * Tests the Excel import of cover values for task 77. Setup stores the task, two items and three
 * persons, then opens the import page from the person list. Tests upload files from scripts/,
 * start the import and read the progress page's counters. They check the file checks made before
 * any import, and that a run moved to the background is reopened by its floating ball while the
 * cached counters decide whether the task has ended.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class ResultCoverImportTest {
    private HostScript host;

    @BeforeEach
    void importPage() throws Exception {
        host = new HostScript();
        // The persons have statuses 4, 1 and 5; of them the success path expects only 871 to be
        // saved.
        host.run("grant hsas_calperson 47150e89000000ac all", "grant hsas_calperson import all", "grant hsas_calperson 4730fc9f000003ae all",
            "put hsbs_datatype [{\"id\":1,\"storagetype\":\"3\"}]",
            "put hsas_calpayrolltask [{\"id\":77,\"number\":\"T077\",\"name\":\"七月\",\"calrulev\":{\"id\":27}}]",
            "put hsbs_salaryitem [{\"id\":921,\"number\":\"SL021\",\"name\":\"基本工资\",\"calrulev\":{\"id\":27},\"datatype\":{\"id\":1}},"
                + "{\"id\":922,\"number\":\"SL022\",\"name\":\"岗位津贴\",\"calrulev\":{\"id\":27},\"datatype\":{\"id\":1}}]",
            "put hsas_calperson [{\"id\":871,\"filenumber\":\"F071\",\"caltask\":{\"id\":77},\"calstatus\":\"4\"},"
                + "{\"id\":872,\"filenumber\":\"F072\",\"caltask\":{\"id\":77},\"calstatus\":\"1\"},{\"id\":873,\"filenumber\":\"F073\",\"caltask\":{\"id\":77},\"calstatus\":\"5\"}]",
            "open hsas_calpersonlist payrolltaskdataid=77L", "do import");
    }

    // import cover values from Excel; the progress page counts good and refused rows
    @Test
    void goodRowsAreImportedAndRefusedRowsGoToTheErrorFile() throws Exception {
        // The sleep lets the asynchronous task1 run before the progress bar is opened; of the
        // file's 5 rows, 2 are imported and 3 go to the error file that errordetail downloads.
        String out = host.run("upload btnupload scripts/resultcoverimport.xlsx", "click btnok", "sleep 1", "click progressbarap", "click errordetail");
        assertTrue(out.contains("[text] total = 5") && out.contains("[text] success = 2") && out.contains("[text] fail = 3")
            && out.contains("[saved] hsas_calperson 871") && out.contains("[download] ") && out.contains("[task] task1 COMPLETED"), out);
        // Starting a second import after closing shows that the lock of the first run was
        // released.
        out = host.run("close", "do import");
        assertTrue(out.contains("[lock] released hsas_calpayrolltask/77/import") && out.contains("[open] hsas_resultcoverimport"), out);
    }

    @Test
    void theFileIsCheckedBeforeImporting() throws Exception {
        // The first confirm has no file and must fail; the duplicate file lists one salary item
        // twice and is refused before any import log is written; the download yields a file named
        // with resultcover_template_.
        String out = host.run("click btnok", "upload btnupload scripts/resultcoverimport-dup.xlsx", "click btnok", "click btndownload");
        assertTrue(out.contains("[error] 请先上传数据文件后操作。") && out.contains("[error] 导入模板存在重复的薪酬项目") && out.contains("resultcover_template_")
            && !out.contains("hsas_caltableimportlog"), out);
    }

    // the user moves a running import to the background; its progress ball reopens the page until the task ends
    @Test
    void backgroundImportIsReopenedByItsBall() throws Exception {
        // Clicking the ball addresses the floating plugin with the task id task1.
        String ball = "taskclick kd.swc.hsas.formplugin.web.calpersonlist.CalResultCoverImportFloatingPlugin task1";
        host.run("upload btnupload scripts/resultcoverimport.xlsx", "click btnok", "sleep 1");
        // The cache command overwrites the counters kept under resultcoverimport_77; with 1 of 5
        // rows done the progress shows 20, and the task is not yet ended.
        String out = host.run("cache resultCoverImport resultcoverimport_77 {\"totalcount\":5,\"successcount\":1,\"failcount\":0}",
            "click progressbarap", "click btn_bg", ball);
        assertTrue(out.contains("[text] process = 20") && out.contains("[task] task1 shown in the task centre")
            && out.contains("isTaskEnd=false") && out.contains("[open] hsas_resultcoverimportret"), out);
        // Counters of 5 successes out of 5 mark task1 completed; with no failure the error detail
        // link stays hidden and the ball reports the task ended.
        out = host.run("cache resultCoverImport resultcoverimport_77 {\"totalcount\":5,\"successcount\":5,\"failcount\":0}",
            "click progressbarap", "close", ball);
        assertTrue(out.contains("[task] task1 COMPLETED") && out.contains("[visible] errordetail = false") && out.contains("isTaskEnd=true"), out);
    }
}

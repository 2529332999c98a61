package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class ResultCoverImportTest {
    private static final String BALL = "taskclick kd.swc.hsas.formplugin.web.calpersonlist.CalResultCoverImportFloatingPlugin task1";
    private HostScript host;

    @BeforeEach
    void importDialog() throws Exception {
        host = new HostScript();
        host.run("grant hsas_calperson 47150e89000000ac all", "grant hsas_calperson import all",
            "put hsbs_datatype [{\"id\":1,\"storagetype\":\"3\"}]",
            "put hsas_calpayrolltask [{\"id\":75,\"number\":\"T075\",\"name\":\"五月\",\"calrulev\":{\"id\":25}}]",
            "put hsbs_salaryitem [{\"id\":901,\"name\":\"基本工资\",\"calrulev\":{\"id\":25},\"datatype\":{\"id\":1}},"
                + "{\"id\":902,\"name\":\"绩效奖金\",\"calrulev\":{\"id\":25},\"datatype\":{\"id\":1}}]",
            "put hsas_calperson [{\"id\":851,\"filenumber\":\"F001\",\"caltask\":{\"id\":75},\"calstatus\":\"4\"},"
                + "{\"id\":852,\"filenumber\":\"F002\",\"caltask\":{\"id\":75},\"calstatus\":\"1\"}]",
            "open hsas_calpersonlist payrolltaskdataid=75L", "do import");
    }

    private String importFile() throws Exception {
        return host.run("grant hsas_calperson 4730fc9f000003ae all", "upload btnupload scripts/calpersonlist-coverimport.xlsx",
            "click btnok", "sleep 1");
    }

    // job 5: import override values from Excel; the progress form shows the counts and the error file
    @Test
    void sheetIsImportedWithProgressAndErrorFile() throws Exception {
        String out = importFile() + host.run("click progressbarap", "click errordetail");
        assertTrue(out.contains("[show] hsas_resultcoverimportret (Modal) {coverType=2, taskId=75, total=3}")
            && out.contains("[text] success = 2") && out.contains("[text] fail = 1") && out.contains("[text] title = 导入结果")
            && out.contains("[download] ") && out.contains("[saved] hsas_calperson 851"), out);
        assertTrue(out.split("\\[saved\\] hsas_calresultcoverdata ").length == 5, out);
        out = host.run("close");
        assertTrue(out.contains("[lock] released hsas_calpayrolltask/75/import"), out);
    }

    @Test
    void okNeedsPermissionFileAndDistinctItems() throws Exception {
        String out = host.run("click btnok", "grant hsas_calperson 4730fc9f000003ae all", "click btnok",
            "upload btnupload scripts/calpersonlist-coverimport-dup.xlsx", "click btnok", "click btndownload");
        assertTrue(out.contains("[error] 无“核算名单”的“导入”权限，请联系管理员。") && out.contains("[error] 请先上传数据文件后操作。")
            && out.contains("[error] 导入模板存在重复的薪酬项目") && out.contains("[download] ") && !out.contains("[close]"), out);
        out = host.run("click btnresetfile", "click btnok");
        assertTrue(out.contains("[visible] uploadpanel = true") && out.contains("[error] 请先上传数据文件后操作。"), out);
    }

    // the user moves a running import to the background; its progress ball reopens the form until it ends
    @Test
    void backgroundImportIsReopenedByItsBall() throws Exception {
        importFile();
        String out = host.run("cache resultCoverImport resultcoverimport_75 {\"totalcount\":3,\"successcount\":1,\"failcount\":0}",
            "click progressbarap", "click btn_bg", BALL);
        assertTrue(out.contains("[text] process = 33") && out.contains("[task] task1 shown in the task centre")
            && out.contains("isTaskEnd=false") && out.contains("[open] hsas_resultcoverimportret"), out);
        out = host.run("cache resultCoverImport resultcoverimport_75 {\"totalcount\":3,\"successcount\":3,\"failcount\":0}",
            "click progressbarap", "close", BALL);
        assertTrue(out.contains("[task] task1 ended COMPLETED") && out.contains("[visible] errordetail = false")
            && out.contains("isTaskEnd=true"), out);
    }
}

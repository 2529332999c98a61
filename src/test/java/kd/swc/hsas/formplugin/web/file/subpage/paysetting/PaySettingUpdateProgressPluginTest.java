/*
 * Checks the pay-setting update progress page. The page reads a job id and a JSON progress record
 * from the hsas cache, under keys ending in the record id given in customMap, and each click on
 * the progress bar reads the record again. Setup leaves a record with status 1 and one of three
 * files done; the DONE record has status 2. From the finished state the page offers fail details
 * and returns the success ids to the list, each behind its own right.
 */
package kd.swc.hsas.formplugin.web.file.subpage.paysetting;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** The progress page of updating pay settings (PaySettingUpdateProgressPlugin). */
class PaySettingUpdateProgressPluginTest {
    /**
     * Finished record for R1: three files, two successes with ids 501 and 502, and one failure
     * carrying the reason, person name and number, and file number used by the detail sheet.
     */
    private static final String DONE = "cache hsas paySettingUpdateProgress_R1 {\"status\":2,\"total\":3,\"success\":2,\"fail\":1,\"finish\":3,"
        + "\"successIdList\":[501,502],\"errorResultList\":[{\"errorEnum\":\"NOT_UPDATE_BANK_CARD\",\"errorLevel\":\"Error\","
        + "\"errorReason\":\"无可用的银行卡，不更新\",\"personName\":\"李四\",\"personNumber\":\"E002\",\"salaryFileNumber\":\"SF002\"}]}";

    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // One of three files finished, which the page shows as 33%.
        host.run("open hsas_salaryfile_list", "cache hsas paySettingUpdateJob_R1 \"JOB-R1\"",
            "cache hsas paySettingUpdateProgress_R1 {\"status\":1,\"total\":3,\"success\":1,\"fail\":0,\"finish\":1,\"successIdList\":[501]}");
    }

    @Test
    void progressIsPolledUntilDoneAndTheResultGoesBackToTheList() throws Exception {
        String out = host.run("open hsas_paysettingupdateprog customMap={\"recordId\":\"R1\",\"totalnum\":3}", "click exportprogressbar");
        assertTrue(out.contains("[text] totalnum = 3") && out.contains("[text] successnum = 1") && out.contains("[progress] exportprogressbar 33%"), out);
        // Once DONE replaces the record, the next click shows completion and the fail count.
        // Confirming with the query grant ends job JOB-R1 and returns both success ids.
        out = host.run(DONE, "click exportprogressbar", "grant hsas_paysetting 47150e89000000ac all", "click btn_ok");
        assertTrue(out.contains("[text] statelabel = 更新完成") && out.contains("[text] failnum = 1") && out.contains("[visible] labelfaildetail = true"), out);
        assertTrue(out.contains("[task] JOB-R1 ended COMPLETED") && out.contains("returns {successIdList=[501, 502]}"), out);
    }

    @Test
    void failDetailsAndResultNeedTheirRights() throws Exception {
        // Without grants, both the fail detail and the confirm report a missing right, and neither
        // downloads nor closes anything.
        String out = host.run("open hsas_paysettingupdateprog customMap={\"recordId\":\"R1\"}", DONE, "click exportprogressbar",
            "click labelfaildetail", "click btn_ok");
        assertTrue(out.contains("[error] 您没有“人员薪资档案”的“更新发放设置”权限。") && out.contains("[error] 您没有“薪资发放设置”的“查询”权限。"), out);
        assertFalse(out.contains("[download]") || out.contains("[close]"), out);
        // The fail detail needs this update right on the salary file, after which it downloads an
        // xlsx.
        out = host.run("grant hsas_salaryfile HRQXX0165 all", "click labelfaildetail");
        assertTrue(out.contains("[download] file:") && out.contains(".xlsx"), out);
    }

    @Test
    void givingUpARunningUpdateFromTheBallLeavesItToTheTaskCentre() throws Exception {
        // Opened from the ball during the run, giving up sets the cancel flag in the cache, resets
        // the lock to 0 and hands the job to the task centre.
        String out = host.run("open hsas_paysettingupdateprog isFromBall=true customMap={\"recordId\":\"R1\"}", "do donothing_giveup", "cacheshow hsas", "close");
        assertTrue(out.contains("[progress] exportprogressbar 33%") && out.contains("[visible] btn_giveup = true"), out);
        assertTrue(out.contains("[cache] hsas isCancelUpdatePaySetting = true") && out.contains("[cache] hsas updatepaysettinglock = 0"), out);
        assertTrue(out.contains("[task] JOB-R1 shown in the task centre"), out);
        // With the cancel flag still cached, reopening after DONE shows the terminated label at
        // 100%.
        out = host.run(DONE, "open hsas_paysettingupdateprog isFromBall=true customMap={\"recordId\":\"R1\"}");
        assertTrue(out.contains("[text] statelabel = 更新已终止") && out.contains("[progress] exportprogressbar 100%"), out);
    }
}

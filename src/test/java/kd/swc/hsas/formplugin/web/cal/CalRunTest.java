/*
 * Drives the calculation flow of the payroll calculation-person list through HostScript commands
 * and checks the printed output. The flow covers the calculation confirm, the rollback confirm,
 * the check-wait and progress dialogs, stopping a calculation record, and the performance report
 * with its class download. data() gives each test a new HostScript loaded with the cal-run.txt
 * data and the list of task 71 already open. Each host.run call returns the text its commands
 * print. Assertions search that text for exact lines and pass it as the failure message.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class CalRunTest {
    /**
     * Set before each test; every step of a test runs on this host, so the open forms, selection
     * and grants of one call carry into the next.
     */
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // The data goes in before the list opens, so the list for payroll task 71 has its persons
        // and task to show.
        host.run(CalPersonAddTest.data("cal-run.txt"));
        // Two grants on hsas_calperson, one permission id as written and the cal operation; the
        // permission the startcal step needs is granted only later, inside the first test.
        host.run("grant hsas_calperson 47150e89000000ac all", "grant hsas_calperson cal all",
            "open hsas_calpersonlist payrolltaskdataid=71L");
    }

    @Test
    void theListsCalcConfirmTakesTheCalculablePersonsAndTheCertificateCheckRefusesTheRun() throws Exception {
        // Three persons are selected; the confirm opens as a modal with taskType 0 and the task id
        // 71 taken from the open list.
        String out = host.run("select 801,802,803", "do cal");
        assertTrue(out.contains("[show] hsas_calmodeconfirm (Modal) {taskType=0, calTaskId=71}"), out);
        // Without the extra grant, starting fails on the calculation permission and the run is
        // cancelled.
        out = host.run("do startcal");
        assertTrue(out.contains("[error] 无“核算名单”的“计算”权限，请联系管理员。") && out.contains("startcal cancelled"), out);
        // With that permission the certificate check refuses the run for 2 persons out of the 3
        // selected, and no 'returns' line means the confirm did not close with a result.
        out = host.run("grant hsas_calperson 4730fc9f000025ae all", "do startcal");
        assertTrue(out.contains("[error] 许可证书校验未通过，无法计算2人。") && out.contains("startcal cancelled")
            && !out.contains("returns"), out);
    }

    @Test
    void rollbackIsConfirmedOnlyWithItsPermission() throws Exception {
        // The rollback confirm is opened directly with its counts as form parameters, so no
        // selection from the list is needed.
        host.run("open hsas_calconfirm isCancel=\"true\" personCount=\"2\" salaryFileCount=\"2\" salaryItemCount=12 cancelCalCount=\"2\" failCount=\"1\"");
        String out = host.run("do donothing_cancelcal");
        assertTrue(out.contains("[error] 无“核算名单”的“计算回滚”权限，请联系管理员。"), out);
        // After the rollback permission is granted, the same operation closes the dialog with
        // result=success.
        out = host.run("grant hsas_calperson 21DOBGWY42LE all", "do donothing_cancelcal");
        assertTrue(out.contains("[close] hsas_calconfirm returns {result=success}"), out);
    }

    @Test
    void theCheckWaitWeighsCertificatesNineToOneAndEndsOnAFailedCertificate() throws Exception {
        // Cache SWC_CALCHECK_1 holds the check progress under keys suffixed by the cacheUUID u2: 2
        // persons checked and 1 certificate checked, out of personCount 2.
        host.run("cache SWC_CALCHECK_1 finish_cal_check_u2 2", "cache SWC_CALCHECK_1 finish_check_cert_u2 1",
            "open hsas_calcheckwait cacheUUID=u2 personCount=2");
        String out = host.run("click waitprogress");
        // The 55% is the weighted sum of both checks: certificates 1 of 2 times 90 gives 45, and
        // checks 2 of 2 times 10 gives 10.
        assertTrue(out.contains("waitprogress 55%"), out);
        // A certificate failure flag in the same cache ends the wait on the next tick, closing the
        // dialog with its cacheUUID.
        out = host.run("cache SWC_CALCHECK_1 check_cert_fail_u2 \"1\"", "click waitprogress");
        assertTrue(out.contains("[close] hsas_calcheckwait returns {cacheUUID=u2"), out);
    }

    @Test
    void theCheckWaitEndsAtOnceOnAParameterErrorOfTheRun() throws Exception {
        // An error stored in cache SWC_CALCHECK_ERRMSG_ plus the cacheUUID, under key cal_param,
        // closes the wait on the first tick and returns the text as errMsg.
        String out = host.run("cache SWC_CALCHECK_ERRMSG_u3 cal_param 一月：参数错误",
            "open hsas_calcheckwait cacheUUID=u3 personCount=2", "click waitprogress");
        assertTrue(out.contains("[close] hsas_calcheckwait returns {cacheUUID=u3") && out.contains("errMsg=一月：参数错误"), out);
    }

    @Test
    void theProgressShowsEachStageAndClosingHandsTheRunToTheBackground() throws Exception {
        // The progress form is opened as a calculation would open it, for record 501 with 2
        // persons.
        host.run("open hsas_calprogress calTaskId=71L calRecordId=501L calCount=2 calTaskName=一月 openTaxCal=false starttime=x");
        String out = host.run("click pretaxcalprogress", "click aftertaxcalprogress");
        // Pre-tax: 1 succeeded and 1 still to do out of 2 gives 50%. The after-tax stage has not
        // begun, so all 2 persons are still to do and its bar is at 0%.
        assertTrue(out.contains("precalsucccount = 1") && out.contains("precaltodocount = 1") && out.contains("pretaxcalprogress 50%"), out);
        assertTrue(out.contains("aftercaltodocount = 2") && out.contains("aftertaxcalprogress 0%"), out);
        // Closing does not stop the run: a background CalTask starts for record 501 with the same
        // count.
        out = host.run("close");
        assertTrue(out.contains("started: CalTask {calRecordId=501, calCount=2"), out);
    }

    @Test
    void aCalcRecordIsStoppedOnlyWhenOneIsSelectedAndBeingCalculated() throws Exception {
        // The record list reads the task name through caltask.name and shows the duration already
        // formatted as minutes and seconds.
        String out = host.run("open hsas_calrecord");
        assertTrue(out.contains("reportnum=R001 caltask.name=2025年1月工资 calstatus=1 calduration=2分5秒"), out);
        // With nothing selected, stopping only tips for a single record and asks nothing.
        out = host.run("item toolbarap btncancelcal");
        assertTrue(out.contains("[tip] 请选中一条记录。"), out);
        // Record 502 is not in calculating status, so after the confirm the refusal names its
        // report number R002.
        out = host.run("select 502", "item toolbarap btncancelcal", "answer Yes");
        assertTrue(out.contains("[error] R002：只能对计算状态为“计算中”的报告进行终止计算。"), out);
        // Record 501, listed as R001 with calstatus 1, is accepted and the stop runs in the
        // background.
        out = host.run("select 501", "item toolbarap btncancelcal", "answer Yes");
        assertTrue(out.contains("[success] 后台正在进行终止操作"), out);
    }

    @Test
    void thePerformanceReportNeedsSalaryFiles() throws Exception {
        // With a task but no salary files chosen, the cal operation is cancelled with a tip.
        String out = host.run("open hsas_calperformancereport", "set caltask 71", "do cal");
        assertTrue(out.contains("[tip] 请选择薪资档案") && out.contains("cal cancelled"), out);
    }

    @Test
    void thePerformanceReportSumsTheTimesOfTheChosenPersons() throws Exception {
        String out = host.run("open hsas_calperformancereport", "set caltask 71", "set salaryfile [651,652]", "do cal");
        // The text after the 11-character '[download] ' marker, up to the first whitespace, is a
        // file URI whose report is read back as UTF-8.
        String url = out.substring(out.indexOf("[download] ") + 11).split("\\s")[0];
        String report = new String(Files.readAllBytes(Paths.get(new URI(url))), "UTF-8");
        // The totals cover only the chosen files 651 and 652: 2 persons and 244 ms in all, with
        // per-stage and per-fetch times, and no line for HF653.
        assertTrue(report.contains("计算人数为2个，总耗时244毫秒") && report.contains("取数耗时89毫秒，计算耗时8毫秒")
            && report.contains("取数配置“考勤取数”耗时75毫秒") && report.contains("薪资档案“HF652”") && !report.contains("HF653"), report);
    }

    @Test
    void theClassDownloadGivesTheClassTheEngineCompiledForTheTask() throws Exception {
        // For task 72 the download must be named FormulaParseImplDemo.class and hold exactly the
        // bytes of the Base64 literal.
        String out = host.run("open hsas_calperformancereport", "set caltask 72", "do exportcalclass");
        String url = out.substring(out.indexOf("[download] ") + 11).split("\\s")[0];
        assertTrue(url.endsWith("/FormulaParseImplDemo.class") && Arrays.equals(Files.readAllBytes(Paths.get(new URI(url))),
            Base64.getDecoder().decode("yv66vgAAADQAIAoACAASCQATABQ=")), url);
        // Task 73 gives an error and no download.
        out = host.run("set caltask 73", "do exportcalclass");
        assertTrue(out.contains("[error] ") && !out.contains("[download]"), out);
    }
}

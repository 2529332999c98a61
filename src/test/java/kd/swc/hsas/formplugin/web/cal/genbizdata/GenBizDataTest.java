/*
 * Checks business-data generation: the push configuration that maps salary items to business
 * items, the confirm that filters persons and sets the base date, the progress dialog, and the
 * float ball that reopens progress. data() puts one organisation, two data types, and two salary
 * items and two business items, one of each data type. It also puts push configuration 501,
 * reached from task 71 through scene version 601, and four calculation persons. The confirm keeps
 * persons by calculation and generation status and fills gendate from configuration 501.
 */
package kd.swc.hsas.formplugin.web.cal.genbizdata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class GenBizDataTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Persons 801 and 802 have bizdatagenstatus 1 with calstatus 5 or 10; 803 differs in
        // bizdatagenstatus and 804 in calstatus.
        host.run("put bos_org {\"id\":100,\"name\":\"总公司\"}",
            "put hsbp_datatype [{\"id\":1010,\"name\":\"金额\"},{\"id\":1020,\"name\":\"数值\"}]",
            "put hsbs_salaryitem [{\"id\":21,\"name\":\"基本工资\",\"datatype\":{\"id\":1010},\"createorg\":{\"id\":100},\"enable\":\"1\",\"status\":\"C\",\"areatype\":\"1\"},"
                + "{\"id\":22,\"name\":\"加班小时\",\"datatype\":{\"id\":1020},\"createorg\":{\"id\":100},\"enable\":\"1\",\"status\":\"C\",\"areatype\":\"1\"}]",
            "put hsbs_bizitem [{\"id\":41,\"name\":\"月度奖金\",\"datatype\":{\"id\":1010},\"cycle\":\"0\",\"status\":\"C\",\"enable\":\"1\",\"areatype\":\"1\"},"
                + "{\"id\":42,\"name\":\"加班时长\",\"datatype\":{\"id\":1020},\"cycle\":\"0\",\"status\":\"C\",\"enable\":\"1\",\"areatype\":\"1\"}]",
            "put hsas_genbizdata {\"id\":501,\"isautogenbsed\":true,\"basedatetype\":\"2\",\"month\":\"2\",\"datetype\":\"2\"}",
            "put hsas_payrollscenev {\"id\":601,\"genbizdata\":{\"id\":501}}",
            "put hsas_calpayrolltask {\"id\":71,\"payrollscenev\":{\"id\":601},\"startdate\":\"2025-01-01\",\"enddate\":\"2025-01-31\",\"paydate\":\"2025-02-10\"}",
            "put hsas_calperson [{\"id\":801,\"calstatus\":\"5\",\"bizdatagenstatus\":\"1\"},{\"id\":802,\"calstatus\":\"10\",\"bizdatagenstatus\":\"1\"},"
                + "{\"id\":803,\"calstatus\":\"5\",\"bizdatagenstatus\":\"2\"},{\"id\":804,\"calstatus\":\"4\",\"bizdatagenstatus\":\"1\"}]",
            "grant hsas_calperson 47150e89000000ac all");
    }

    @Test
    void itemsArePickedByTypeMappedToBizItemsOfTheSameDataTypeAndSaved() throws Exception {
        // Row 0 gets item type 1 and opens the item picker.
        host.run("open hsas_genbizdata", "set createorg 100", "do newentry", "set itemtype 1 0", "selectrows entryentity 0", "click itemname");
        // Once 21 is picked into row 0, row 1's picker leaves out ids already used: 21, and 0 for
        // row 1, which is still empty.
        String out = host.run("pick 21", "do newentry", "set itemtype 1 1", "selectrows entryentity 1", "click itemname");
        assertTrue(out.contains("[value] itemname[0] = 基本工资") && out.contains("id not in [21, 0]"), out);
        // Salary item 22 has data type 1020, so the business-item picker offers 加班时长(42) of the
        // same type and not 月度奖金(41).
        out = host.run("pick 22", "selectrows entryentity 1", "f7 refbizitem 1", "set refbizitem 42 1", "do save");
        assertTrue(out.contains("datatype = 1020") && out.contains("[f7 row] 加班时长(42)") && !out.contains("月度奖金(41)"), out);
        assertTrue(out.contains("[saved] hsas_genbizdata"), out);
        // Reopening the last saved record shows the picked item kept.
        assertTrue(host.run("open hsas_genbizdata pk=last", "get itemname 0").contains("itemname = 基本工资"));
    }

    @Test
    void pushConfigurationRulesRefuseEmptyEntriesAndKeepAreaTypeOnCancel() throws Exception {
        host.run("open hsas_genbizdata");
        // Saving with no entries is refused.
        assertTrue(host.run("do save").contains("[error] 业务数据推送配置中要包含至少一条数据。"));
        // Picking an item or a business item before the row has an item type is refused with an
        // error and a tip.
        String out = host.run("do newentry", "selectrows entryentity 0", "click itemname", "f7 refbizitem 0");
        assertTrue(out.contains("[error] 请先选择项目类型。") && out.contains("[tip] 在选择映射业务项目之前，请先选择项目类型。"), out);
        // Changing the area type asks first; Cancel puts back 1.
        out = host.run("set areatype 2", "answer Cancel", "get areatype");
        assertTrue(out.contains("[confirm] changeAreaType") && out.endsWith("areatype = 1"), out);
        // Yes keeps 2 and shows the country field; the business-item picker then needs a country.
        out = host.run("set areatype 2", "answer Yes", "f7 refbizitem");
        assertTrue(out.contains("[visible] country = true") && out.contains("[error] 请先设置国家/地区。"), out);
    }

    @Test
    void confirmKeepsOnlyAuditedUngeneratedPersonsAndProgressReportsFailures() throws Exception {
        // The confirm gets four ids as strings with an L suffix, plus task 71.
        host.run("open hsas_genbizdataconf totalcnt=4 validIdList=[\"801L\",\"802L\",\"803L\",\"804L\"] taskId=71L");
        String out = host.run("click btnok");
        assertTrue(out.contains("[error] 无“核算名单”的“生成业务数据”权限") && !out.contains("[close]"), out);
        // With the grant only 801 and 802 pass, and gendate comes from configuration 501's
        // basedatetype 2, month 2 and datetype 2.
        out = host.run("grant hsas_calperson 43+730XBEQJ9 all", "click btnok");
        assertTrue(out.contains("validIdList=[801, 802]") && out.contains("gendate=Fri Feb 28"), out);
        // Progress is read from cache genbizdata_ plus the task id; 1 success of 2 shows 50%.
        host.run("open hsas_bizdataprogress totalcnt=2 taskId=71L starttime=\"-\"", "cache genbizdata_71 progress {\"total\":2,\"success\":1,\"fail\":0}");
        assertTrue(host.run("click progress").contains("[progress] progress 50%"));
        // When success plus fail reach the total, the title sums up the counts, the finish panel
        // shows and the bar leaves 50%.
        out = host.run("cache genbizdata_71 failmsg [\"李四：薪资档案已停用\"]", "cache genbizdata_71 progress {\"total\":2,\"success\":1,\"fail\":1}",
            "click progress");
        assertTrue(out.contains("title=共2薪资档案，成功1条，失败1条。") && out.contains("[visible] finishap = true"), out);
        assertFalse(out.contains("[progress] progress 50%"), out);
    }

    @Test
    void baseDateFollowsTheConfiguredDateMonthAndDay() throws Exception {
        // basedatetype 3 with month 1 and datetype 1 gives a different gendate; with isautogenbsed
        // false, gendate stays empty.
        host.run("grant hsas_calperson 43+730XBEQJ9 all",
            "put hsas_genbizdata {\"id\":501,\"isautogenbsed\":true,\"basedatetype\":\"3\",\"month\":\"1\",\"datetype\":\"1\"}");
        String out = host.run("open hsas_genbizdataconf totalcnt=1 validIdList=[\"801L\"] taskId=71L");
        assertTrue(out.contains("gendate = 2025-02-01"), out);
        host.run("put hsas_genbizdata {\"id\":501,\"isautogenbsed\":false}");
        assertTrue(host.run("open hsas_genbizdataconf totalcnt=1 validIdList=[\"801L\"] taskId=71L", "get gendate").endsWith("gendate = null"));
    }
    @Test
    void theBallReopensTheProgressFormWhileRunningAndMarkedEndedOnceDone() throws Exception {
        // Click on task1's float ball, used while running and again after the run ends.
        String ball = "taskclick kd.swc.hsas.formplugin.web.cal.genbizdata.GenBizDataFloatingPlugin task1";
        // The run is started from the person list for two persons of task 72, progress is cached
        // at 1 of 2, and the dialog is closed with btncancel while still running.
        host.run("grant hsas_calperson 43+730XBEQJ9 all", "grant hsas_calperson genbizdata all",
            "put hsas_schemeaftercal {\"id\":41,\"number\":\"S1\",\"genbizdata\":true}", "put hsas_payrollscenev {\"id\":51,\"schemeaftercal\":{\"id\":41},\"genbizdata\":{\"id\":501}}",
            "put hsas_calpayrolltask {\"id\":72,\"name\":\"一月工资\",\"taskstatus\":\"6\",\"enddate\":\"2025-01-31\",\"payrollscene\":{\"id\":61},\"payrollscenev\":{\"id\":51}}",
            "put hsas_calperson [{\"id\":811,\"caltask\":{\"id\":72},\"calstatus\":\"5\",\"bizdatagenstatus\":\"1\"},{\"id\":812,\"caltask\":{\"id\":72},\"calstatus\":\"5\",\"bizdatagenstatus\":\"1\"}]",
            "open hsas_calpersonlist payrolltaskdataid=72L", "select 811,812", "do genbizdata",
            "set gendate 2025-02-01", "click btnok",
            "cache genbizdata_72 progress {\"total\":2,\"success\":1,\"fail\":0}", "click btncancel");
        // A ball click while running reopens progress as a modal with isTaskEnd=false at 50%; the
        // second click shows the open form again.
        String out = host.run(ball, "click progress", ball);
        assertTrue(out.contains("[show] hsas_bizdataprogress (Modal) {progressType=22, totalcnt=2") && out.contains("taskId=72, isTaskEnd=false}"), out);
        assertTrue(out.contains("[text] percent = 50%") && out.contains("[open] hsas_bizdataprogress shown again"), out);
        // At 2 of 2 the task ends and the lock on task 72's genbizdata is released. The next ball
        // click opens progress with isTaskEnd=true and sends to the person list.
        out = host.run("cache genbizdata_72 progress {\"total\":2,\"success\":2,\"fail\":0}", "click progress", "close", ball);
        assertTrue(out.contains("task1 ended COMPLETED") && out.contains("[lock] released hsas_calpayrolltask/72/genbizdata"), out);
        assertTrue(out.endsWith("[progress] progress started\n  [sent] hsas_calpersonlist") && out.contains("isTaskEnd=true}"), out);
    }
}

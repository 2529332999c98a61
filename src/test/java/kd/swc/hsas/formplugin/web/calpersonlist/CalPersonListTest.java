/*
 * Exercises the calc person list of payroll task 71 through scripted host commands and direct
 * store access. The setup grants the list's permission items and seeds a rule version and two
 * tasks, 71 in progress and 72 at status 4. It also seeds three persons of task 71 with calc
 * statuses 1, 4 and 5, then opens the list on task 71. Tests that change data read at open time
 * close and reopen the list. Tests cover browsing and styling, delete, audit and unaudit, adding
 * and refreshing persons, calculation and rollback, history, and business data, checking the log
 * text, the stored rows and the locks.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Mutexes;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.formplugin.HostScript;

class CalPersonListTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Permission items are granted by their ids as they stand; one test deletes every grant of
        // the first item to see the list lose its data rule.
        host.run("grant hsas_calperson 47150e89000000ac all", "grant hsas_calperson audit all", "grant hsas_calperson unaudit all", "grant hsas_calperson delcalperson all",
            "grant hsas_calperson 47162f66000000ac all", "grant hsas_calperson cal all", "grant hsas_calperson cancel_cal all",
            "grant hsas_calperson 4730fc9f000025ae all",
            "put hsas_calrulev {\"id\":21,\"enable\":\"1\",\"opentaxcal\":\"0\"}",
            "put hsas_calpayrolltask [{\"id\":71,\"number\":\"T001\",\"name\":\"一月工资\",\"taskstatus\":\"2\",\"payrollgroup\":{\"id\":11},"
                + "\"calrulev\":{\"id\":21},\"period\":{\"id\":31},\"startdate\":\"2025-01-01\",\"enddate\":\"2025-01-31\"},"
                + "{\"id\":72,\"number\":\"T002\",\"name\":\"已审批\",\"taskstatus\":\"4\",\"calrulev\":{\"id\":21}}]",
            "put hsas_calperson [{\"id\":801,\"name\":\"张三\",\"caltask\":{\"id\":71},\"calstatus\":\"1\",\"onholdstatus\":\"1\",\"bizdatagenstatus\":\"1\"},"
                + "{\"id\":802,\"name\":\"李四\",\"caltask\":{\"id\":71},\"calstatus\":\"4\",\"onholdstatus\":\"1\",\"bizdatagenstatus\":\"2\"},"
                + "{\"id\":803,\"name\":\"王五\",\"caltask\":{\"id\":71},\"calstatus\":\"5\",\"onholdstatus\":\"1\",\"bizdatagenstatus\":\"1\"}]",
            "open hsas_calpersonlist payrolltaskdataid=71L");
    }

    // browse the task's persons, the backup view
    @Test
    void listShowsTheTasksPersonsUnderItsHeaderAndColoursFailedStates() throws Exception {
        // The group version and calc count are read when the list opens, so the list is closed
        // here and reopened below.
        host.run("put hsas_payrollgrpv {\"id\":501,\"name\":\"总部核算组\"}",
            "put hsas_calpayrolltask {\"id\":71,\"number\":\"T001\",\"name\":\"一月工资\",\"calcount\":\"2\",\"payrollgroupv\":{\"id\":501}}",
            "put hsas_calperson {\"id\":804,\"caltask\":{\"id\":72},\"calstatus\":\"17\"}", "close");
        String out = host.run("open hsas_calpersonlist payrolltaskdataid=71L calTaskType=\"0\"");
        // Person 804 belongs to task 72, so the filter on task 71 still yields 3 rows, and its
        // status 17 styles no cell.
        assertTrue(out.contains("[text] payrollgroupvalue = 总部核算组") && out.contains("第2次") && out.contains("[tab] hsas_calpersonlist - 一月工资")
            && out.contains("[list] hsas_calperson: 3 rows where [caltask.id = 71]") && !out.contains("calstatus #FF0000"), out);
        // The refresh re-reads the rows, so status 17 and hold status 2 on the first row now get
        // red and orange cell styles.
        host.run("put hsas_calperson {\"id\":801,\"caltask\":{\"id\":71},\"calstatus\":\"17\",\"onholdstatus\":\"2\"}");
        out = host.run("do refresh");
        assertTrue(out.contains("[cellstyle] row 0 calstatus #FF0000") && out.contains("[cellstyle] row 0 onholdstatus #FF991C"), out);
    }

    @Test
    void listWithoutTheDataRuleShowsNobodyAndHeaderLinksNeedTheirPermissions() throws Exception {
        host.run("close");
        // Deleting every grant of that item through the store removes the data rule, so the list
        // falls back to the always-false filter 1 != 1.
        Store.query("perm_grant", new QFilter[] {new QFilter("permitem", "=", "47150e89000000ac")}, null)
            .forEach(grant -> Store.delete("perm_grant", grant.getPkValue()));
        String out = host.run("open hsas_calpersonlist payrolltaskdataid=71L calTaskType=\"0\" payrollgroupv=\"500\"");
        assertTrue(out.contains("[list] hsas_calperson: 0 rows where [caltask.id = 71, 1 != 1]"), out);
        // The group header link is refused without the history view permission.
        assertTrue(host.run("click payrollgroupvalue").contains("查看历史”权限"));
        // Once the group permission is granted, the link opens the id passed as payrollgroupv.
        out = host.run("grant hsas_payrollgrp 0=KX5+QZ1K6A all", "click payrollgroupvalue");
        assertTrue(out.contains("[show] hsas_payrollgrp (MainNewTabPage) {} pk 500"), out);
        // Viewing a person's result needs its own permission on the detail result form; without it
        // nothing is shown.
        out = host.run("close", "select 802", "do donothing_viewcalresultform");
        assertTrue(out.contains("无“详细信息与结果查看”权限") && !out.contains("[show]"), out);
        out = host.run("grant hsas_caltabledetailresult 47150e89000000ac all", "do donothing_viewcalresultform");
        assertTrue(out.contains("[show] hsas_caltabledetailresult (MainNewTabPage) {pkId=802}"), out);
    }

    @Test
    void backupViewOpensInANewTabOnTheTasksPersons() throws Exception {
        String out = host.run("do viewbakinfo");
        assertTrue(out.contains("[show] hsas_calpersonbakview (MainNewTabPage) {caltaskid=71}") && out.contains("[tab] 核算名单备份 - 一月工资")
            && out.contains("[list] hsas_calperson: 3 rows where [caltask = 71]"), out);
    }

    @Test
    void markDetailsListThePersonsMarksInTheTaskAndClosingThemReloadsTheList() throws Exception {
        // Marks 901 and 902 name person 802 in task 71, 903 is in task 72, and 904 names only 801,
        // so exactly two reasons are listed for 802.
        host.run("grant hsas_calperson viewcalpersonmark all", "put hsas_salarydtmark [{\"id\":901,\"caltaskid\":71,\"markreason\":\"基本工资偏高\","
            + "\"calpersonentry\":[{\"calpersonid\":801},{\"calpersonid\":802}]},{\"id\":902,\"caltaskid\":71,\"markreason\":\"考勤待确认\","
            + "\"calpersonentry\":[{\"calpersonid\":802}]},{\"id\":903,\"caltaskid\":72,\"markreason\":\"其他任务\",\"calpersonentry\":[{\"calpersonid\":802}]},"
            + "{\"id\":904,\"caltaskid\":71,\"markreason\":\"只标记张三\",\"calpersonentry\":[{\"calpersonid\":801}]}]");
        String out = host.run("select 802", "do viewcalpersonmark");
        assertTrue(out.contains("[show] hsas_calpersonmarklist (Modal) {calPersonId=802, calTaskId=71}") && out.contains("[value] markreason[0] = 基本工资偏高")
            && out.contains("[value] markreason[1] = 考勤待确认") && !out.contains("markreason[2]"), out);
        // Closing the modal mark list triggers a refresh of the person list.
        out = host.run("close");
        assertTrue(out.contains("[close] hsas_calpersonmarklist") && out.contains("[operation] refresh done"), out);
    }

    // delete, audit, unaudit, add
    @Test
    void deleteAfterConfirmRemovesOnlyUncalculatedPersonsAndFreesBothLocks() throws Exception {
        // Only person 801 at status 1 is deleted and 802 at status 4 fails; both the person lock
        // and the task operation lock are released afterwards.
        String out = host.run("select 801,802", "do delcalperson", "answer Yes");
        assertTrue(out.contains("[confirm] deleteConfirm") && out.contains("[deleted] hsas_calperson 801")
            && out.contains("共2条，删除成功1条，失败1条。") && out.contains("released calperson/71")
            && out.contains("released hsas_calpayrolltask/71/delcalperson"), out);
        assertNull(Store.get("hsas_calperson", 801L));
        // The task's person count drops to the 2 persons that remain.
        assertEquals(2, Store.get("hsas_calpayrolltask", 71L).getInt("calpersoncount"));
    }

    @Test
    void deleteNeedsASelectionAndAFreeTask() throws Exception {
        assertTrue(host.run("do delcalperson").contains("[tip] 请选择要执行的数据。"));
        // A calc lock on the task blocks the delete before any confirm, and the person lock taken
        // for this attempt is still released.
        String out = host.run("lock hsas_calpayrolltask 71 cal", "select 801", "do delcalperson");
        assertTrue(out.contains("正在计算中，无法删除人员") && out.contains("released calperson/71") && !out.contains("[confirm]"), out);
    }

    @Test
    void deleteOnABusyTaskKeepsThePersonLockOfTheOtherOperation() throws Exception {
        // Another holder takes the person lock beforehand, so a refused delete must not release a
        // lock it did not take.
        Mutexes.lock("calperson/71", "1");
        String out = host.run("lock hsas_calpayrolltask 71 cal", "select 801", "do delcalperson");
        assertTrue(out.contains("正在计算中，无法删除人员") && !out.contains("released calperson/71"), out);
        assertTrue(Mutexes.isLocked("calperson/71"));
    }

    @Test
    void deleteProgressClosesWhenNoProgressIsLeftToTrack() throws Exception {
        // With no delete progress for task 71, the first poll closes the dialog rather than
        // reporting a cancel.
        String out = host.run("open hsas_delpersonprogress taskId=71L", "click progressbarap");
        assertTrue(out.contains("[close] hsas_delpersonprogress") && !out.contains("cancelled"), out);
    }

    @Test
    void deleteCancelledFreesTheLocks() throws Exception {
        // Cancelling the confirm frees both locks and leaves person 801 in the store.
        String out = host.run("select 801", "do delcalperson", "answer Cancel");
        assertTrue(out.contains("released calperson/71") && out.contains("released hsas_calpayrolltask/71/delcalperson"), out);
        assertTrue(Store.get("hsas_calperson", 801L) != null);
    }

    @Test
    void unauditAsksFirstAndRefusesPersonsWithGeneratedData() throws Exception {
        // Person 802 has business data generated (status 2), so unaudit is refused before any
        // confirm.
        String out = host.run("select 802", "do donothing_unaudit");
        assertTrue(out.contains("生成业务数据状态为“已生成”的数据不允许进行反审核。"), out);
        out = host.run("select 801,803", "do donothing_unaudit");
        // Without an answer the operation stops as cancelled; the Yes answer then completes it and
        // saves the task.
        assertTrue(out.contains("[confirm] donothing_unaudit") && out.contains("cancelled"), out);
        out = host.run("answer Yes");
        assertTrue(out.contains("[operation] donothing_unaudit done") && out.contains("[saved] hsas_calpayrolltask 71"), out);
    }

    @Test
    void auditAndUnauditMoveTheCalStatusTheLaterStepsRead() throws Exception {
        // Audit moves 802 from 4 to 5 while 801 stays at 1; unaudit then takes 803 from 5 back to
        // 4.
        host.run("select 801,802", "do audit");
        assertEquals("1 5", Store.get("hsas_calperson", 801L).getString("calstatus") + " " + Store.get("hsas_calperson", 802L).getString("calstatus"));
        host.run("select 803", "do donothing_unaudit", "answer Yes");
        assertEquals("4", Store.get("hsas_calperson", 803L).getString("calstatus"));
    }

    @Test
    void addFetchesFilesOfTheGroupNotOnTheRosterThenOpensThePicker() throws Exception {
        // File 901 is already on the roster through person 804, so only 902 of the group's two
        // files can be added.
        host.run("put hsas_salaryfile [{\"id\":901,\"payrollgroup\":{\"id\":11}},{\"id\":902,\"payrollgroup\":{\"id\":11}}]",
            "put hsas_calperson {\"id\":804,\"caltask\":{\"id\":71},\"salaryfile\":{\"id\":901}}");
        // The sleep lets the background fetch finish before the progress poll reads its result.
        String out = host.run("do addcalperson", "sleep 0.5", "click progressbarap");
        assertTrue(out.contains("获取成功可添加1人") && out.contains("[show] hsas_addpersontreelist (Modal)"), out);
    }

    @Test
    void closingTheAddPickerFreesTheTask() throws Exception {
        host.run("put hsas_salaryfile {\"id\":902,\"payrollgroup\":{\"id\":11}}", "do addcalperson", "sleep 0.5", "click progressbarap");
        // Closing the picker releases the add lock on the task, so a second add can start and open
        // the fetch progress again.
        String out = host.run("close", "do addcalperson");
        assertTrue(out.contains("[lock] released hsas_calpayrolltask/71/addcalperson") && out.contains("[show] hsas_getaddfilesprogress"), out);
    }

    @Test
    void manualAddOpensTheExceptionPickerOnTheTasksGroupAndClosingItFreesTheTask() throws Exception {
        // The exception picker filters salary files by the task's group 11; none are seeded here,
        // hence 0 rows.
        String out = host.run("do addexccalperson");
        assertTrue(out.contains("[list] hsas_salaryfile: 0 rows where") && out.contains("payrollgroup = 11"), out);
        out = host.run("close");
        assertTrue(out.contains("[lock] released hsas_calpayrolltask/71/addexccalperson"), out);
    }

    @Test
    void refreshOfAllPersonsFetchesFilesToAddUpdateAndDeleteThenOpensTheRefreshList() throws Exception {
        host.run("put hsas_salaryfile [{\"id\":901,\"payrollgroup\":{\"id\":11}},{\"id\":902,\"payrollgroup\":{\"id\":11}}]",
            "put hsas_payrollscenev {\"id\":51}", "put hsas_calpayrolltask {\"id\":71,\"number\":\"T001\",\"name\":\"一月工资\",\"taskstatus\":\"2\","
                + "\"payrollgroup\":{\"id\":11},\"calrulev\":{\"id\":21},\"period\":{\"id\":31},\"payrollscenev\":{\"id\":51}}",
            "put hsas_calperson {\"id\":804,\"caltask\":{\"id\":71},\"salaryfile\":{\"id\":901}}");
        // 902 has no person and is added, 901 already has person 804 and is updated, and the
        // delete list comes out empty.
        String out = host.run("do updatecalperson", "answer Yes", "sleep 0.5", "click progressbarap");
        assertTrue(out.contains("[confirm] chooseAllConfirm") && out.contains("addFileHisIds=[902], updateFileIds=[901], delFileIds=[]")
            && out.contains("hsas_calrefreshlist"), out);
        // Two closes unwind the opened forms, after which the refresh's lock on the task is
        // released.
        out = host.run("close", "close");
        assertTrue(out.contains("released hsas_calpayrolltask/71/updatecalperson"), out);
    }

    @Test
    void refreshOfATaskWithoutASceneVersionIsCancelledSilently() throws Exception {
        // The setup task has no scene version, so the refresh stops without a confirm or a form.
        String out = host.run("do updatecalperson");
        assertTrue(out.contains("[operation] updatecalperson cancelled") && !out.contains("[confirm]") && !out.contains("[show]"), out);
    }

    @Test
    void approvedTaskRefusesAdds() throws Exception {
        // Task 72 is at status 4, which the add refuses as already approved.
        String out = host.run("close", "open hsas_calpersonlist payrolltaskdataid=72L", "do addcalperson");
        assertTrue(out.contains("[error] 核算任务已审批通过，不允许再添加核算人员。") && !out.contains("hsas_getaddfilesprogress"), out);
    }

    // calculate, roll back, history
    @Test
    void calculationOpensTheModeConfirmAndTheCertificateRefuses() throws Exception {
        // All three persons are selected, and the mode confirm opens for task 71 with no task
        // type.
        String out = host.run("select 801,802,803", "do cal");
        assertTrue(out.contains("[show] hsas_calmodeconfirm (Modal) {taskType=null, calTaskId=71}"), out);
        out = host.run("do startcal");
        // Only 2 persons are counted, since 803's status fails the calc check shown in the next
        // test; the license check then refuses them.
        assertTrue(out.contains("[error] 许可证书校验未通过，无法计算2人。"), out);
        // Closing the confirm releases the cal lock on the task.
        assertTrue(host.run("close").contains("released hsas_calpayrolltask/71/cal"));
    }

    @Test
    void calculationChecksTheTaskAndThePersonsFirst() throws Exception {
        String out = host.run("select 803", "do cal");
        assertTrue(out.contains("只有核算状态为未计算、税前计算完成、计算完成、计算失败") && !out.contains("[show]"), out);
        // Task 71 is reseeded without rule, period or dates and the list reopened, so the task
        // check fails before the persons are checked.
        host.run("put hsas_calpayrolltask {\"id\":71,\"number\":\"T001\",\"taskstatus\":\"2\"}", "close",
            "open hsas_calpersonlist payrolltaskdataid=71L");
        out = host.run("select 801", "do cal");
        assertTrue(out.contains("T001：核算任务未设置核算规则、期间或起止日期，无法计算。"), out);
    }

    @Test
    void rollbackConfirmedTurnsCalculatedPersonsBackToUncalculated() throws Exception {
        String out = host.run("select 801,802", "do cancel_cal");
        // Only 802 is calculated, so one person is rolled back and 801 counts as failed.
        assertTrue(out.contains("[show] hsas_calconfirm (Modal)") && out.contains("failCount=1") && out.contains("cancelCalCount=1"), out);
        // Once the rollback permission is granted, confirming opens the progress dialog and 802 is
        // back at status 1.
        out = host.run("grant hsas_calperson 21DOBGWY42LE all", "do donothing_cancelcal");
        assertTrue(out.contains("[show] hsas_cancelcalprogress (Modal)") && out.contains("cancelCount=1"), out);
        assertEquals("1", Store.get("hsas_calperson", 802L).getString("calstatus"));
    }

    @Test
    void rollbackRefusesWhenNothingIsCalculatedOrAnotherRollbackRuns() throws Exception {
        String out = host.run("select 801", "do cancel_cal");
        assertTrue(out.contains("所选核算记录正在处理中/未计算/已审核，无法计算回滚。"), out);
        // A type 2 calc record with status 1 on the task marks a rollback as running, so the next
        // attempt is refused and the task lock is freed.
        host.run("put hsas_calrecord {\"id\":601,\"caltask\":{\"id\":71},\"type\":\"2\",\"status\":\"1\"}", "close",
            "open hsas_calpersonlist payrolltaskdataid=71L");
        out = host.run("select 802", "do cancel_cal");
        assertTrue(out.contains("T001正在回滚中，请稍候。") && out.contains("released hsas_calpayrolltask/71/cancel_cal"), out);
    }

    @Test
    void historyListsTheTasksCalculationRecords() throws Exception {
        // Record 602 belongs to task 72, so the history for task 71 lists one row.
        host.run("put hsas_calrecord [{\"id\":601,\"caltask\":{\"id\":71},\"starttime\":\"2025-01-20\"},{\"id\":602,\"caltask\":{\"id\":72}}]");
        String out = host.run("do viewcalreporthis");
        assertTrue(out.contains("[show] hsas_calrecord (MainNewTabPage) {calTaskId=71}") && out.contains("[list] hsas_calrecord: 1 rows"), out);
    }

    // generate and withdraw business data
    private void bizDataSetup(boolean genOn) throws Exception {
        // Grants the business data operations, seeds an after-calc scheme with the given switch, a
        // mapping from salary item 31 to biz item 35, a scene version linking both, and task 71 at
        // status 6, then reopens the list so the task is read again.
        host.run("grant hsas_calperson genbizdata all", "grant hsas_calperson delbizdata all", "grant hsas_calperson 43+730XBEQJ9 all",
            "grant hsas_calperson 432CBM42/J+D all",
            "put hsas_schemeaftercal {\"id\":41,\"number\":\"S1\",\"genbizdata\":" + genOn + "}",
            "put hsas_genbizdata {\"id\":65,\"entryentity\":[{\"itemtype\":\"1\",\"itemid\":\"31L\",\"refbizitem\":{\"id\":35}}]}",
            "put hsas_payrollscenev {\"id\":51,\"schemeaftercal\":{\"id\":41},\"genbizdata\":{\"id\":65}}",
            "put hsas_calpayrolltask {\"id\":71,\"number\":\"T001\",\"name\":\"一月工资\",\"taskstatus\":\"6\",\"payrollscene\":{\"id\":61},"
                + "\"payrollscenev\":{\"id\":51}}",
            "close", "open hsas_calpersonlist payrolltaskdataid=71L");
    }

    @Test
    void generateCreatesTheMappedBizDataOfAuditedPersonsThenWithdrawTakesItBack() throws Exception {
        // Person 803 is audited (5) with nothing generated; its result table holds 1200 for item
        // 31, the mapped item, while item 32 has no mapping.
        host.run("put hsas_salaryfile {\"id\":903}", "put hsbs_bizitem {\"id\":35,\"number\":\"B35\"}",
            "put hsas_caltable {\"id\":703,\"hsas_caltableentry\":[{\"salaryitem\":{\"id\":31},\"calamountvalue\":1200,\"slprorationindex\":0},"
                + "{\"salaryitem\":{\"id\":32},\"calamountvalue\":8000,\"slprorationindex\":0}]}",
            "put hsas_calperson {\"id\":803,\"filenumber\":\"F3\",\"caltask\":{\"id\":71},\"calstatus\":\"5\",\"bizdatagenstatus\":\"1\",\"salaryfile\":{\"id\":903},\"calresultid\":703}");
        bizDataSetup(true);
        // 801 is not audited, so of the two selected persons only 803 is valid.
        String out = host.run("select 801,803", "do genbizdata", "set gendate 2025-02-01", "click btnok");
        assertTrue(out.contains("[show] hsas_genbizdataconf (Modal) {totalcnt=2, validIdList=[803], taskId=71"), out);
        assertTrue(out.contains("[task] task1 created: 生成业务数据-一月工资") && out.contains("[show] hsas_bizdataprogress (Modal) {totalcnt=1"), out);
        assertEquals("2", Store.get("hsas_calperson", 803L).getString("bizdatagenstatus"));
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = Store.query("hsas_nonrecurbizdata", null, null);
        // One non-recurring row is written, for biz item B35 with value 1200 and data source 2.
        assertEquals("1 B35 1200 2", rows.size() + " " + rows.get(0).getString("bizitem.number") + " " + rows.get(0).getString("datavalue")
            + " " + rows.get(0).getString("datasources"));
        // Person 804 is audited but has nothing generated, so the withdraw fails for it.
        host.run("close", "close", "put hsas_calperson {\"id\":804,\"filenumber\":\"F4\",\"caltask\":{\"id\":71},\"calstatus\":\"5\",\"bizdatagenstatus\":\"1\"}",
            "open hsas_calpersonlist payrolltaskdataid=71L");
        out = host.run("select 803,804", "do delbizdata", "answer Yes");
        assertTrue(out.contains("title=共2薪资档案，成功1条，失败1条。") && out.contains("F4：生成业务数据状态为“已生成”，才能进行撤销操作。")
            && out.contains("released hsas_calpayrolltask/71/delbizdata"), out);
        // The withdraw resets 803 to not generated and removes its biz data row.
        assertEquals("1", Store.get("hsas_calperson", 803L).getString("bizdatagenstatus"));
        assertTrue(Store.query("hsas_nonrecurbizdata", null, null).isEmpty());
    }

    @Test
    void generateNeedsTheSchemeSwitchAConfigurationAndAuditedPersons() throws Exception {
        bizDataSetup(false);
        // With the scheme switch off, generation is refused and the message names the scheme.
        assertTrue(host.run("select 803", "do genbizdata").contains("核算后处理方案S1中未启用生成业务数据业务。"));
        bizDataSetup(true);
        // 801 is not audited, so no selected person qualifies.
        assertTrue(host.run("select 801", "do genbizdata").contains("没有符合要求的数据，请选择已经审核后且未生成业务数据的数据。"));
        // A scene version without a generate configuration blocks the withdraw before its confirm.
        host.run("put hsas_payrollscenev {\"id\":51,\"schemeaftercal\":{\"id\":41}}", "close", "open hsas_calpersonlist payrolltaskdataid=71L");
        String out = host.run("select 803", "do delbizdata");
        assertTrue(out.contains("该核算任务的核算场景未配置生成业务数据。") && !out.contains("[confirm]"), out);
    }
}

/*
 * Covers payroll task creation from the task list: the quick-create dialog, creation from a
 * template by hand and by the scheduled task, list checks before modify, copy and abandon, and
 * adding persons from salary files. Each test starts with group 11 and its version 12, scene 61
 * with versions 62 and 63 tied to rules 41 and 44, period 31, two salary files, tasks 91 to 93,
 * and the task list open. Results are checked on HostScript's output and by querying Store
 * directly; the last test calls the service from two threads at once.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsas.formplugin.HostScript;

class PayrollTaskCreateTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Scene version 62 points to rule 41, whose version 42 has payout item 51, and version 63
        // points to rule 44, whose version 43 has none; picker row 71 leads to version 62 and row
        // 72 to version 63. Task 91 already uses group 11, scene 61 and period 31.
        host.run("grant hsas_calpayrolltask 47150e89000000ac all", "grant hsas_calpayrolltask 2B+P=Q5GPS2Z all",
            "put bos_user {\"id\":1,\"name\":\"admin\",\"enable\":\"1\"}",
            "put hsas_payrollgrp {\"id\":11,\"name\":\"月薪组\",\"enable\":\"1\"}",
            "put hsas_payrollgrpv {\"id\":12,\"boid\":11,\"name\":\"月薪组V1\",\"bsed\":\"2024-01-01\"}",
            "put hsbp_periodtype {\"id\":21,\"name\":\"月\",\"enable\":\"1\"}",
            "put hsbp_calperiod {\"id\":31,\"name\":\"2025-01\",\"periodtype\":{\"id\":21},\"seq\":1,\"startdate\":\"2025-01-01\",\"enddate\":\"2025-01-31\"}",
            "put hsas_calrulev [{\"id\":42,\"boid\":41,\"name\":\"规则V1\",\"bsed\":\"2024-01-01\",\"enable\":\"1\",\"payoutitem\":{\"id\":51}},"
                + "{\"id\":43,\"boid\":44,\"name\":\"无实发V1\",\"bsed\":\"2024-01-01\",\"enable\":\"1\"}]",
            "put hsas_payrollscene {\"id\":61,\"name\":\"月度\",\"enable\":\"1\"}",
            "put hsas_payrollscenev [{\"id\":62,\"boid\":61,\"name\":\"月度V1\",\"periodtype\":{\"id\":21},\"calrule\":{\"id\":41},\"aftercal\":\"1\"},"
                + "{\"id\":63,\"boid\":61,\"name\":\"月度V2\",\"periodtype\":{\"id\":21},\"calrule\":{\"id\":44},\"aftercal\":\"1\"}]",
            "put hsas_payrollscenef7 [{\"id\":71,\"payrollgroupv\":{\"id\":12},\"payrollscene\":{\"id\":61},\"payrollscenev\":{\"id\":62}},"
                + "{\"id\":72,\"payrollgroupv\":{\"id\":12},\"payrollscene\":{\"id\":61},\"payrollscenev\":{\"id\":63}}]",
            "put hsas_salaryfile [{\"id\":81,\"payrollgroup\":{\"id\":11},\"status\":\"1\"},{\"id\":82,\"payrollgroup\":{\"id\":11},\"status\":\"1\"}]",
            "put hsas_calpayrolltask [{\"id\":91,\"number\":\"CT00001\",\"name\":\"一月\",\"tasktype\":\"0\",\"taskstatus\":\"2\",\"payrollgroup\":{\"id\":11},"
                + "\"payrollscene\":{\"id\":61},\"period\":{\"id\":31}},{\"id\":92,\"number\":\"CT00002\",\"name\":\"历史\",\"tasktype\":\"2\",\"taskstatus\":\"2\"},"
                + "{\"id\":93,\"number\":\"CT00003\",\"name\":\"废弃\",\"tasktype\":\"0\",\"taskstatus\":\"7\"}]",
            "open hsas_caltasklist");
    }

    @Test
    void quickDialogFillsTheTaskFromTheScenePickerSavesItAndAddsPersons() throws Exception {
        String out = host.run("item toolbarap donothing_autocreate donothing_autocreate", "set payrollgroup 11", "f7 payrollscene",
            "select 71", "do returndata", "set period 31");
        // Picking row 71 fills scene version 62, and the picker receives the group id.
        assertTrue(out.contains("payRollGrpId=11") && out.contains("[value] payrollscenev = 月度V1(62)"), out);
        // The period then fills rule version 42, the version of rule 41 named by scene version 62,
        // and the name joins group name 月薪组 and period name 2025-01.
        assertTrue(out.contains("[value] calrulev = 规则V1(42)") && out.contains("[value] name = 月薪组2025-01"), out);
        out = host.run("do donothing_ok", "answer Yes");
        // Task 91 already has the same group, scene and period, so the confirm counts 1 task.
        assertTrue(out.contains("[confirm] QUICK_CREATE: 该薪资组别、核算场景与期间已有1个核算任务，是否继续创建？"), out);
        assertTrue(out.contains("[close] hsas_createcalpayrolltask") && out.contains("[show] hsas_addpersonprogress"), out);
        kd.bos.dataentity.entity.DynamicObject task = Store.query("hsas_calpayrolltask", new QFilter[] {new QFilter("name", "=", "月薪组2025-01")}, null).get(0);
        assertEquals("2", task.getString("taskstatus"), out);
        // A calcount of 2 matches salary files 81 and 82 of group 11, each added as one person
        // row.
        assertEquals("2", task.getString("calcount"));
        assertEquals(2, Store.query("hsas_calperson", new QFilter[] {new QFilter("caltask.id", "=", task.getPkValue())}, null).size());
    }

    @Test
    void quickDialogRefusesATakenNameAndARuleWithoutPayoutItem() throws Exception {
        host.run("item toolbarap donothing_autocreate donothing_autocreate", "set payrollgroup 11", "f7 payrollscene", "select 72", "do returndata");
        String out = host.run("set period 31");
        // Row 72 leads to rule 44, whose only version 43 has no payout item, so the rule stays
        // empty with a message.
        assertTrue(out.contains("根据期间默认使用的计算规则版本未包含实发项目") && !out.contains("calrulev = 无实发V1"), out);
        host.run("f7 payrollscene", "select 71", "do returndata", "set period 31");
        out = host.run("set name 一月", "do donothing_ok");
        // The name 一月 belongs to task 91, so OK puts a tip on the field and cancels.
        assertTrue(out.contains("[fieldtip]") && out.contains("名称“一月”已存在，请修改。") && out.contains("cancelled"), out);
    }

    @Test
    void templateCreatesTheTaskOfItsGroupSceneAndPeriodInForce() throws Exception {
        // Period 32 runs from 2020 to 2099, so it is the period in force, unlike the January-only
        // period 31.
        host.run("grant hsas_caltasknewtpl 47150e89000000ac all", "grant hsas_calpayrolltask 2B+PBVN2T9FW all",
            "put hsbp_calperiod {\"id\":32,\"name\":\"本期\",\"periodtype\":{\"id\":21},\"startdate\":\"2020-01-01\",\"enddate\":\"2099-12-31\"}",
            "put hsas_caltasknewtpl {\"id\":58,\"boid\":58,\"number\":\"TPL058\",\"bsed\":\"2025-01-01\",\"datastatus\":\"1\",\"enable\":\"1\",\"status\":\"C\","
                + "\"nameprefix\":\"华南-\",\"namebody\":\"D\",\"namesuffix\":\"月薪\",\"payrollgrp\":{\"id\":11},\"payrollscene\":{\"id\":61}}");
        String out = host.run("item toolbarap donothing_addbytpl donothing_addbytpl", "pick 58",
            "task kd.swc.hsas.business.task.CalTaskNewSheduleTask swcBizObjId=58", "wait");
        // The name is the prefix, then scene name 月度 and period name 本期, then the suffix.
        assertTrue(out.contains("[success] 已按模板创建核算任务：华南-月度本期月薪"), out);
        List<DynamicObject> tasks = Store.query("hsas_calpayrolltask", new QFilter[] {new QFilter("name", "=", "华南-月度本期月薪")}, null);
        // Two tasks carry this name, one from the pick and one from the scheduled task run for
        // template 58.
        assertEquals(2, tasks.size(), out);
        for (DynamicObject task : tasks) {
            // Each task resolves to group version V1, scene version V1, period 本期 and rule version
            // V1.
            assertEquals("月薪组V1/月度V1/本期/规则V1", task.getString("payrollgroupv.name") + "/" + task.getString("payrollscenev.name") + "/"
                + task.getString("period.name") + "/" + task.getString("calrulev.name"));
        }
    }

    @Test
    void templateTaskTakesANumberNoTaskHasAfterADeletedOne() throws Exception {
        // CT00003 was deleted, so the tasks are numbered CT00001, CT00002 and CT00004
        host.run("grant hsas_caltasknewtpl 47150e89000000ac all", "grant hsas_calpayrolltask 2B+PBVN2T9FW all",
            "put hsas_calpayrolltask {\"id\":93,\"number\":\"CT00004\",\"name\":\"废弃\",\"tasktype\":\"0\",\"taskstatus\":\"7\"}",
            "put hsbp_calperiod {\"id\":32,\"name\":\"本期\",\"periodtype\":{\"id\":21},\"startdate\":\"2020-01-01\",\"enddate\":\"2099-12-31\"}",
            "put hsas_caltasknewtpl {\"id\":58,\"boid\":58,\"number\":\"TPL058\",\"bsed\":\"2025-01-01\",\"datastatus\":\"1\",\"enable\":\"1\",\"status\":\"C\","
                + "\"nameprefix\":\"华南-\",\"namebody\":\"D\",\"namesuffix\":\"月薪\",\"payrollgrp\":{\"id\":11},\"payrollscene\":{\"id\":61}}");
        String out = host.run("item toolbarap donothing_addbytpl donothing_addbytpl", "pick 58");
        List<DynamicObject> tasks = Store.query("hsas_calpayrolltask", new QFilter[] {new QFilter("name", "=", "华南-月度本期月薪")}, null);
        // The new task gets CT00005, not the unused CT00003.
        assertEquals("CT00005", tasks.get(0).getString("number"), out);
    }

    @Test
    void listChecksTheSelectionBeforeModifyAndCopy() throws Exception {
        String out = host.run("select 91,92", "item toolbarap modify modify", "select 92", "item toolbarap copy copy",
            "select 93", "item toolbarap modify modify");
        // Modify needs exactly one row, copy refuses history-import task 92, and modify refuses
        // abandoned task 93.
        assertTrue(out.contains("[tip] 不支持批量修改，请重新选择数据") && out.contains("[tip] 历史数据导入类型的核算任务不允许复制或修改。")
            && out.contains("[tip] 核算任务已废弃，无法修改。"), out);
        out = host.run("select 91", "item toolbarap modify modify");
        // Task 91 opens for edit with the group locked and the name editable.
        assertTrue(out.contains("[open] hsas_calpayrolltask (EDIT, id 91)") && out.contains("[enable] payrollgroup = false")
            && out.contains("[enable] name = true"), out);
        assertFalse(out.contains("[failed]"), out);
    }

    @Test
    void abandonAsksFirstAndThenSetsTheTaskAbandoned() throws Exception {
        String out = host.run("select 91", "item toolbarap abandon abandon", "answer Yes", "do refresh");
        // After Yes and a refresh, task 91 shows status 7.
        assertTrue(out.contains("[confirm] abandon: 选中的1条记录废弃后将无法恢复，确定要废弃该记录吗？")
            && out.contains("id=91 number=CT00001 name=一月 tasktype=0 taskstatus=7"), out);
    }

    @Test
    void twoUsersAddingPersonsToOneTaskAtOnceAddEachFileOnce() throws Exception {
        // File 1000 plus files 1001 to 1199 make 200 new files of group 11, which with files 81
        // and 82 gives 202.
        StringBuilder files = new StringBuilder("[{\"id\":1000,\"payrollgroup\":{\"id\":11},\"status\":\"1\"}");
        for (int i = 1001; i < 1200; i++) {
            files.append(",{\"id\":").append(i).append(",\"payrollgroup\":{\"id\":11},\"status\":\"1\"}");
        }
        host.run("put hsas_salaryfile " + files + "]");
        // both users wait for the store and then start adding together
        Thread[] users = new Thread[2];
        // While the test holds the Store class monitor, the loop waits until both threads report
        // BLOCKED, that is, each is waiting to enter a monitor; leaving the block frees them
        // together. If a thread never blocks, the loop does not end.
        synchronized (Store.class) {
            for (int i = 0; i < users.length; i++) {
                users[i] = new Thread(() -> PayRollTaskService.createInstance().autoAddCalPerson(91L));
                users[i].start();
            }
            while (users[0].getState() != Thread.State.BLOCKED || users[1].getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
        }
        users[0].join();
        users[1].join();
        // Each of the 202 files must appear once for task 91, so the racing users add no file
        // twice.
        assertEquals(202, Store.query("hsas_calperson", new QFilter[] {new QFilter("caltask.id", "=", 91L)}, null).size());
    }
}

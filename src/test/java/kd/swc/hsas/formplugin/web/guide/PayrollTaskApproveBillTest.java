/*
 * Drives the payroll-task approval-bill list through a HostScript session and checks both its
 * printed output and the bills that end up in Store. Setup loads the shared guide-approvebill.txt
 * data and grants rights. The approve-bill right for the list's key is not among them, so a test
 * that needs it must grant it itself. The helpers are meant to be called in order: createBill runs
 * the whole create flow, then submitBill opens whichever bill Store returns first. Every assertion
 * passes the full output as its failure message, so a failed match shows what was printed.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsas.formplugin.web.cal.CalPersonAddTest;

class PayrollTaskApproveBillTest {
    /**
     * Made new for each test; forms, selection and focus carry over from one run call to the next,
     * so later calls can set or do without reopening.
     */
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Seeds tasks, calc persons and template 301 from the script that CalPersonAddTest reads,
        // so the task ids 71 to 76 and person ids used below come from that file.
        host.run(CalPersonAddTest.data("guide-approvebill.txt"));
        host.run("grant hsas_calperson 47150e89000000ac all", "grant hsas_calpayrolltask 47150e89000000ac all",
            "grant hsas_approvebilltpl 47150e89000000ac 100", "grant hsas_approvebill 0VYYLFGYBR=D all");
    }

    @Test
    void oneBillIsCreatedForTheSelectedTasksAndCanBeViewed() throws Exception {
        // No bill exists yet, so viewing details for tasks 71 and 72 fails; the close ends that
        // form so the next run opens a fresh one.
        String out = host.run("grant hsas_approvebill 47150e89000000ac all",
            "open hsas_calpayrolltaskapprovebill", "select 71,72", "item toolbarap showapprovedetail showapprovedetail", "close");
        assertTrue(out.contains("[error] 所选记录未生成审批单，无可查询数据。"), out);
        out = host.run("open hsas_calpayrolltaskapprovebill", "select 71,72", "item toolbarap createapprove createapprove", "do donothing_ok");
        // Confirming before a template is chosen lists the three persons of both tasks with their
        // calc tables, then stops on the missing template and leaves the dialog open for the next
        // run.
        assertTrue(out.contains("calPersonCalTableMap={801=9001, 802=9002, 803=9003}") && out.contains("[error] 请选择薪资审批单模板。"), out);
        // The sleep lets the background creation finish before the progress bar reports 3
        // successes and 0 failures.
        out = host.run("set approvebilltpl 301", "do donothing_ok", "sleep 1", "click progressbarap");
        assertTrue(out.contains("successcount = 3") && out.contains("failcount = 0"), out);
        // Both tasks go into one bill, with one entry per calc person: 801, 802 and 803 give 3
        // rows.
        List<DynamicObject> bills = Store.query("hsas_approvebill", null, null);
        assertEquals(1, bills.size());
        assertEquals(3, bills.get(0).getDynamicObjectCollection("calentryentity").size());
        String billNo = bills.get(0).getString("billno");
        // Showing the approval passes the new bill number on, and the opened list shows that bill.
        out = host.run("do donothing_showapproval", "close", "close");
        assertTrue(out.contains("{defaultApproveBillNo=[" + billNo + "]}") && out.contains("billno=" + billNo), out);
        out = host.run("open hsas_calpayrolltaskapprovebill", "select 71,72", "item toolbarap showapprovedetail showapprovedetail");
        assertTrue(out.contains("{defaultTaskNumbers=[T001, T002]}") && out.contains("billno=" + billNo), out);
    }

    /**
     * Runs the full create flow for tasks 71 and 72 with template 301 and returns the entry rows
     * of the first stored bill, so callers rely on it being the only one.
     */
    private List<DynamicObject> createBill() throws Exception {
        host.run("open hsas_calpayrolltaskapprovebill", "select 71,72", "item toolbarap createapprove createapprove",
            "set approvebilltpl 301", "do donothing_ok", "sleep 1", "click progressbarap", "close");
        return Store.query("hsas_approvebill", null, null).get(0).getDynamicObjectCollection("calentryentity");
    }

    /**
     * Grants a payroll group, selects the first stored bill by its key, edits and submits it, then
     * prints billstatus; the entry calpersonid values show up in the same output.
     */
    private String submitBill() throws Exception {
        return host.run("grant hsas_payrollgrp 47150e89000000ac 601", "open hsas_approvebill_list",
            "select " + Store.query("hsas_approvebill", null, null).get(0).getPkValue(), "do modify",
            "focus hsas_approvebill", "do submit", "focus hsas_approvebill", "get billstatus");
    }

    @Test
    void aCreatedBillIsSubmittedWithItsPersonsOfIdsAboveTheIntRange() throws Exception {
        // Person id 3000000807 is above Integer.MAX_VALUE (2147483647), so this checks the id
        // survives creation and submission intact as the fourth entry, index 3.
        host.run("put hsas_calperson {\"id\":\"3000000807L\",\"caltask\":{\"id\":72},\"salaryfile\":{\"id\":302},\"calmainid\":0,\"calstatus\":\"5\",\"calresultid\":9007}");
        createBill();
        String out = submitBill();
        assertTrue(out.contains("[value] billstatus = B") && out.contains("[value] calpersonid[2] = 803")
            && out.contains("[value] calpersonid[3] = 3000000807"), out);
    }

    @Test
    void aStoppedPersonIsLeftOffTheCreatedBill() throws Exception {
        // Person 807 meets the same conditions as the others but has onholdstatus 3, and the bill
        // keeps only the three original rows.
        host.run("put hsas_calperson {\"id\":807,\"caltask\":{\"id\":72},\"salaryfile\":{\"id\":302},\"calmainid\":0,\"calstatus\":\"5\",\"onholdstatus\":\"3\",\"calresultid\":9007}");
        assertEquals(3, createBill().size());
    }

    @Test
    void tasksThatCannotHaveABillAreRefusedWithTheirReason() throws Exception {
        // This test never grants the approve-bill right for the list's key, so viewing details is
        // refused as a permission error.
        String out = host.run("open hsas_calpayrolltaskapprovebill", "select 71", "item toolbarap showapprovedetail showapprovedetail", "close");
        assertTrue(out.contains("[error] 您没有“核算名单”的“查看审批单”权限。"), out);
        // Tasks 71 and 74 belong to different payroll orgs, so creation is refused, and the output
        // must show the createapprove hold on task 74 being released.
        out = host.run("open hsas_calpayrolltaskapprovebill", "select 71,74", "item toolbarap createapprove createapprove", "close");
        assertTrue(out.contains("[error] 每次只允许对同一算发薪管理组织的数据生成审批单。") && out.contains("released hsas_calpayrolltask/74/createapprove"), out);
        // Task 73's post-processing scheme has approval disabled, so only a tip is shown.
        out = host.run("open hsas_calpayrolltaskapprovebill", "select 73", "item toolbarap createapprove createapprove", "close");
        assertTrue(out.contains("[tip] 该核算任务的核算后处理方案1020_S中未启用薪资审批业务。"), out);
        // Task 75 is already approved.
        out = host.run("open hsas_calpayrolltaskapprovebill", "select 75", "item toolbarap createapprove createapprove", "close");
        assertTrue(out.contains("[tip] 核算任务已审批通过，不能再做生成审批单操作。"), out);
        // Task 76 has a calc status that creation does not accept, so no dialog may be shown.
        out = host.run("open hsas_calpayrolltaskapprovebill", "select 76", "item toolbarap createapprove createapprove");
        assertTrue(out.contains("[tip] T006：只可对核算状态为“审批不通过”或“已审核”") && !out.contains("[show]"), out);
    }
}

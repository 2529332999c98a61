/*
 * Tests actions taken after calculation on the calc table list: publishing pay details, viewing
 * them, creating approval bills and printing payslips. Data come from cal-aftercal.txt through
 * CalPersonAddTest.data, and the three grants allow createpay, viewpaydetail and createapprove.
 * Task 71 uses persons 801, 802 and 804; task 72 uses 803.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class CalAfterCalTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run(CalPersonAddTest.data("cal-aftercal.txt"));
        host.run("grant hsas_calperson createpay all", "grant hsas_calperson viewpaydetail all", "grant hsas_calperson createapprove all");
    }

    @Test
    void payDetailsArePublishedForAPayOutSchemeOnly() throws Exception {
        // Task 72's after-calc type is non-pay, so createpay is refused and no message is sent.
        // "close" then leaves the list before task 71 is opened.
        String out = host.run("open hsas_caltablelist payrolltaskdataid=72L", "select 803", "do createpay", "close");
        assertTrue(out.contains("[tip] 该核算任务的核算后处理类型为非薪资发放，不支持进行发放及工资条相关操作。") && !out.contains("[mq]"), out);
        out = host.run("open hsas_caltablelist payrolltaskdataid=71L", "select 801,802", "do createpay");
        // Persons 801 and 802 are sent together, in one message for task 71, and a progress page
        // then opens.
        assertTrue(out.contains("[mq] swc.hsas.batchpaydetail {entityName=hsas_calperson, calPersonList=[801, 802], calPayRollTaskId=71"), out);
        assertTrue(out.contains("[show] hsas_payrolltaskprocess"), out);
    }

    @Test
    void payDetailsOpenForTheSelectedPersonsAndTheTaskPeriod() throws Exception {
        String out = host.run("open hsas_caltablelist payrolltaskdataid=71L", "select 801,802", "do viewpaydetail");
        // Both selected persons' employee numbers are passed, together with the start of task 71's
        // period.
        assertTrue(out.contains("defaultEmpNumbers=[E001, E002]") && out.contains("beginDate=2025-01-01 00:00:00"), out);
    }

    @Test
    void anApprovalBillOffersOnlyAuditedPersons() throws Exception {
        String out = host.run("open hsas_caltablelist payrolltaskdataid=71L", "select 801,802", "do createapprove");
        // The map holds only 801, with its calc table 9001, because 802 is not in a status that
        // allows approval.
        assertTrue(out.contains("[show] hsas_calviewapprovebill (Modal) {calPersonCalTableMap={801=9001}") && out.contains("orgName=总公司"), out);
        // The two closes dismiss the bill dialog and the list, so the next open starts clean.
        out = host.run("close", "close", "open hsas_caltablelist payrolltaskdataid=71L", "select 802", "do createapprove");
        // Selecting 802 alone is refused with the calc-status error.
        assertTrue(out.contains("[error] 只可对核算状态为“审批不通过”或“已审核”"), out);
    }

    @Test
    void theResultDialogCountsTheBillsMadeAndItsButtonOpensThem() throws Exception {
        host.run("open hsas_caltablelist payrolltaskdataid=71L", "select 801,802", "do createapprove", "set approvebilltpl 301");
        String out = host.run("do donothing_ok");
        // One bill is made and one fails, so the result page keeps its view-bill button.
        assertTrue(out.contains("成功生成审批单1条，失败1条。") && out.contains("[open] hsas_creatapproveresult") && !out.contains("buttonviewbill = false"), out);
        out = host.run("click buttonviewbill");
        // The button opens the approval bill list on the numbers of the bills just made.
        assertTrue(out.contains("{defaultApproveBillNo=[SA") && out.contains("[open] hsas_approvebill_list"), out);
    }

    @Test
    void noBillIsSavedWhenOnlyAPersonOnHoldIsChosen() throws Exception {
        host.run("open hsas_caltablelist payrolltaskdataid=71L", "select 804", "do createapprove", "set approvebilltpl 301");
        String out = host.run("do donothing_ok");
        // Person 804 has calstatus 5 and a hold status of 2, so it is rejected and no approval
        // bill is saved.
        assertTrue(out.contains("[operation] createapprove failed: 804：核算状态为5、停缓发状态为2的核算记录不能生成审批单。")
            && !out.contains("[saved] hsas_approvebill "), out);
    }

    @Test
    void payslipsPrintForPrintableRowsOnly() throws Exception {
        // With nothing selected, printing reports an error saying no matching data was found.
        String out = host.run("open hsas_caltablelist payrolltaskdataid=71L", "do donothing_printsalryslip");
        assertTrue(out.contains("[error] 打印失败：未找到符合条件的数据"), out);
        out = host.run("select 801,802", "do donothing_printsalryslip");
        // Of the 2 selected persons only 801 is printable, so pkids holds just [801].
        assertTrue(out.contains("[show] hsas_salslipprintselect (Modal) {formid=hsas_calperson, pkids=[801]") && out.contains("本次选中数据2条，可打印数据1条"), out);
    }
}

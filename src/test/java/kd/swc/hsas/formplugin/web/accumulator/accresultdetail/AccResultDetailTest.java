/*
 * Covers the accumulated result detail page opened on result 1001. It tests adding and saving
 * adjustment rows, the checks that block a save, the person calculation mutex and the close prompt
 * for unsaved changes.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultdetail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsas.formplugin.web.accumulator.AccData;

class AccResultDetailTest {
    private HostScript host;

    @BeforeEach
    void open() throws Exception {
        host = AccData.host();
        host.run("open hsas_accresultdetailinfo accResultId=1001L pageType=view");
    }

    @Test
    void adjustmentRowsAreSavedAndTheResultValueUpdated() throws Exception {
        // 50.005 is shown in row 1 as 50.01 after rounding to two places; the save reports the new
        // result value and deletes the person's mutex record.
        String out = host.run("do donothing_modify", "do newentry", "set adjustamount 50.005 1", "set adjustreason 补发奖金 1",
            "do donothing_save", "get showadjustamount 0");
        assertTrue(out.contains("[value] showadjustamount[1] = 50.01"), out);
        assertTrue(out.contains("[success] 保存成功，累加结果值调整为12150.14。"), out);
        // Row 0 is the adjustment already stored for this result.
        assertTrue(out.contains("showadjustamount = 100.00"), "the saved adjustment keeps its amount: " + out);
        assertTrue(out.contains("[deleted] hsas_salarycalmutex"), "the person mutex is released: " + out);
    }

    @Test
    void saveNeedsAmountAndReasonAndStaysBelowTenToTheThirteen() throws Exception {
        // An amount without a reason is refused before anything is saved.
        host.run("do donothing_modify", "do newentry", "set adjustamount 10 1");
        String out = host.run("do donothing_save");
        assertTrue(out.contains("[tip] “调整值”、“调整原因”不能为空。") && out.contains("cancelled"), out);
        // Adding this amount to the stored result pushes its integer part past 13 digits, so the
        // save fails and no result is written.
        out = host.run("set adjustreason x 1", "set adjustamount 9999999999999.99 1", "do donothing_save");
        assertTrue(out.contains("[error] 累加结果值已超过小数点位前13位或超过小数点位后10位，请调整。"), out);
        assertFalse(out.contains("[saved] hsas_accresult"), out);
    }

    @Test
    void personBeingCalculatedBlocksTheSave() throws Exception {
        // A type 1 mutex for person index 551 stops the save with a tip.
        host.run("put hsas_salarycalmutex {\"id\":1301,\"personindexid\":\"551L\",\"type\":\"1\"}");
        String out = host.run("do donothing_modify", "do newentry", "set adjustamount 1 1", "set adjustreason x 1", "do donothing_save");
        assertTrue(out.contains("[tip] 该人员正在薪资核算中，请稍后再试。") && !out.contains("[saved] hsas_accresult"), out);
    }

    @Test
    void saveWithoutAdjustmentRowsLeavesAnotherUsersLock() throws Exception {
        // Result 1002, opened to modify and saved with no new rows, still reports its value, and
        // the type 3 mutex for person index 552 is left in place.
        host.run("put hsas_salarycalmutex {\"id\":1302,\"personindexid\":\"552L\",\"type\":\"3\"}",
            "open hsas_accresultdetailinfo accResultId=1002L pageType=modify");
        String out = host.run("do donothing_save");
        assertTrue(out.contains("[success] 保存成功，累加结果值调整为36.5000。") && !out.contains("[deleted] hsas_salarycalmutex 1302"), out);
    }

    @Test
    void memberLinkOpensTheMemberPageAndUnsavedChangesAskBeforeClosing() throws Exception {
        // The member link on row 0 opens the member page with this result's accumulator, task,
        // person and scale.
        String out = host.run("link accdetailresultentry option 0");
        assertTrue(out.contains("[show] hsas_accmember (MainNewTabPage) {accId=301, calTaskId=601, calPersonId=801, scale=2}"), out);
        host.run("close", "do donothing_modify", "do newentry", "set adjustamount 5 1");
        // Closing with an unsaved adjustment asks whether to return or leave and cancels the
        // close; answering Yes then closes the page.
        out = host.run("close");
        assertTrue(out.contains("检测到您有更改内容") && out.contains("[返回编辑, 直接退出]") && out.contains("cancelled"), out);
        out = host.run("answer Yes");
        assertTrue(out.contains("[close] hsas_accresultdetailinfo"), out);
    }
}

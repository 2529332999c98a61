/*
 * Checks the approval view of pay details. A field list passed on open sets the columns in its
 * given order, with PAYAMOUNT lower-cased, and without that parameter no column line is printed.
 * The task link opens the calc-person list of the row's task.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.approve;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsas.formplugin.web.basedata.paydetail.PayDetailScriptData;

class ApprovePayDetailListTest {
    @Test
    void keepsTheTemplateColumnsInTheirOrderAndTheTaskLinkOpensItsCalcPersons() throws Exception {
        HostScript host = PayDetailScriptData.load();
        String out = host.run("open hsas_paydetail_approve approvepaydetail=PAYAMOUNT,number,caltask.number");
        assertTrue(out.contains("[columns] [payamount, number, caltask.number]"), out);
        out = host.run("link caltask_number 502");
        assertTrue(out.contains("[show] hsas_calpersonlist (MainNewTabPage) {payrolltaskdataid=311}"), out);
        // The two closes leave the calc-person tab and the first form before the view is reopened
        // without parameters.
        out = host.run("close", "close", "open hsas_paydetail_approve");
        assertFalse(out.contains("[columns]"), out);
    }
}

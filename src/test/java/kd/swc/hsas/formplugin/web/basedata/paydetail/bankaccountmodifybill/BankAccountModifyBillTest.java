/*
 * Checks the bank-account change-bill form against the pay-detail rows: adding details, picking
 * the new card, the change right the card list needs, and how the bill behaves on unsubmit and at
 * an audit node. Each test reloads the rows through PayDetailScriptData and opens the bill it
 * needs, either bill 651, bill 652 or a new bill.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankaccountmodifybill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsas.formplugin.web.basedata.paydetail.PayDetailScriptData;

/** Change bills AM-001 (submitted, PD3) and AM-002 (void) on the rows of scripts/paydetail.txt. */
class BankAccountModifyBillTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = PayDetailScriptData.load();
    }

    @Test
    void detailsAreAddedWithTheirContactAndTheNewCardIsPicked() throws Exception {
        host.run("open hsas_acctmodifybill pk=651");
        String out = host.run("do addpaydetail");
        // the paid PD2 and PD3 already in the bill are not offered
        assertTrue(out.contains("id not in [503]") && out.contains("[row] id=501") && !out.contains("id=502 "), out);
        // Picking 501 adds it as entry row 1, with its contact filled in and the before-change
        // marker set.
        out = host.run("select 501", "close");
        assertTrue(out.contains("[value] percontact[1] = (481)") && out.contains("[value] beforemodify[1] = 更正前"), out);
        out = host.run("row entryentity 1", "do openbankcard");
        // The card list of row 1 shows the current account and the person's cards 485 and 486, but
        // not card 487.
        assertTrue(out.contains("\"bankaccount\":\"6222000011112222\"") && out.contains("[row] id=485") && out.contains("[row] id=486")
            && !out.contains("id=487"), out);
        out = host.run("select 486", "close");
        // Picking card 486 and closing fills row 1's new card with 72.
        assertTrue(out.contains("[value] modifyperbankcard[1] = (72)"), out);
    }

    @Test
    void aNewBillOfTheEmployeesOwnChangeOffersThePayDetails() throws Exception {
        // On a new bill with acctmodifyway 1, the add step lists PD1 and completes.
        String out = host.run("open hsas_acctmodifybill", "set acctmodifyway 1", "do addpaydetail");
        assertTrue(out.contains("[row] id=501") && out.contains("addpaydetail done"), out);
    }

    @Test
    void theCardListOpensTheChangePageOfTheChosenCardWithTheChangeRight() throws Exception {
        host.run("open hsas_acctmodifybill pk=651", "row entryentity 0", "do openbankcard", "select 486");
        // Without a grant on hsas_perbankcardadd, the change action from the card list is refused
        // and no form opens.
        String out = host.run("do donothing_listchange_noper");
        assertTrue(out.contains("[error] 无“银行卡”的“变更”权限，请联系管理员。") && !out.contains("[show]"), out);
        out = host.run("grant hsas_perbankcardadd 4715a0df000000ac all", "do donothing_listchange_noper");
        // After the grant, the card-change page opens as a modal for the chosen card 486.
        assertTrue(out.contains("[show] hsas_perbankcardext (Modal) {pkId=486"), out);
    }

    @Test
    void voidBillsCannotBeUnsubmittedAndTheAuditNodeShowsTheOperationColumn() throws Exception {
        String out = host.run("open hsas_acctmodifybill pk=652", "do unsubmit");
        // Bill 652 is void, so unsubmit is cancelled.
        assertTrue(out.contains("[operation] unsubmit cancelled"), out);
        // Opening with CURNODE=AuditTask5 shows the operation column and hides the title panel.
        out = host.run("close", "open hsas_acctmodifybill pk=651 CURNODE=AuditTask5");
        assertTrue(out.contains("[visible] operationcolumnap = true") && out.contains("[visible] titlepanelflex = false"), out);
    }
}

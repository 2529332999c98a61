/*
 * Walks the assign-bank-card flow over four selected details. Without the right the operation is
 * refused. With it, a detail whose rule finds a card is saved at once, and the others are listed
 * in a form where cards are picked by hand. That form saves on OK only when every row has a card,
 * and deleting its last rows closes it.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.assignbankcard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsas.formplugin.web.basedata.paydetail.PayDetailScriptData;

/** PD5 (current rule, the person has a card of the rule's use), PD6 (set by hand), PD7 (no card of that use), PD1 (has a card). */
class AssignBankCardTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = PayDetailScriptData.load();
        host.run("open hsas_paydetail", "select 505,506,507,501");
    }

    @Test
    void rulesMatchWhatTheyCanAndTheRestIsPickedByHand() throws Exception {
        String out = host.run("do assignbankcard");
        assertTrue(out.contains("[error] 您没有“发放明细”的“补充银行卡”权限。") && !out.contains("[show]"), out);
        // PD5 is rematched and saved by its rule, PD6 and PD7 go to the hand-pick form, and PD1 is
        // not among the three details that qualify.
        out = host.run("grant hsas_paydetail 2GIBYCJDRF+T all", "do assignbankcard");
        assertTrue(out.contains("[saved] hsas_paydetail 505") && out.contains("共3条发放明细符合条件，2条需手工指定，1条已按规则重新匹配银行卡"), out);
        assertTrue(out.contains("payDetailIds=[506, 507]"), out);
        out = host.run("row entryentity 0", "do donothing_assignbankcard");
        // The card picker for row 0 lists only undeleted cards of that row's person.
        assertTrue(out.contains("[list] hrpi_perbankcard: 2 rows where [isdelete = '0' AND (person.id = 41)"), out);
        out = host.run("select 486", "do returndata", "click btnok");
        // Row 0 gets card 72 but row 1 still has none, so OK reports the second row's error and
        // nothing is saved.
        assertTrue(out.contains("[value] perbankcard[0] = (72)") && out.contains("failList=[第2行：请先指定银行卡。]") && !out.contains("[saved] hsas_paydetail"), out);
        // Once the cardless row is removed, OK saves PD6 alone.
        out = host.run("close", "selectrows entryentity 1", "do deleteentry", "click btnok", "close");
        assertTrue(out.contains("[saved] hsas_paydetail 506") && out.contains("[success] 共1条发放明细补充银行卡成功。"), out);
    }

    @Test
    void deletingTheLastRowClosesTheForm() throws Exception {
        host.run("grant hsas_paydetail 2GIBYCJDRF+T all", "do assignbankcard");
        // Deleting both rows empties the form, which then closes without any success message.
        String out = host.run("selectrows entryentity 0,1", "do deleteentry");
        assertTrue(out.contains("[close] hsas_assignbankcard") && !out.contains("[success]"), out);
    }
}

/*
 * Opens each small value dialog of the bank-offer template directly through HostScript and checks
 * the value it returns on close. The dialogs covered are the field-tree picker, the text dialog,
 * the custom-field dialog and the header-field dialog. Custom fields 41 and 42 are seeded before
 * each test.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class BankOfferDialogTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put hsas_bankoffercustom [{\"id\":41,\"name\":\"付款账号\",\"fetchpath\":\"p.payer\"},{\"id\":42,\"name\":\"用途\",\"fetchpath\":\"p.purpose\"}]");
    }

    @Test
    void fieldTreeReturnsTheChosenFieldWithItsQueryGroup() throws Exception {
        String out = host.run("open hsas_bankofferdselectcon");
        assertTrue(out.contains("[tree]   hsas_paydetail 薪资发放明细") && out.contains("[tree]     hsas_paydetail.payamount 收款金额")
            && out.contains("[tree]   batchno 发放批次号") && out.contains("[tree]     hrpi_person.name 姓名"), out);
        // Search moves focus to the first matching field, and shows a tip when no field matches.
        out = host.run("find treesearchap 账号", "find treesearchap 无此字段");
        assertTrue(out.contains("[tree] focus hsas_paydetail.bankcardnum 收款账号") && out.contains("[tip] 未搜索到匹配的字段。"), out);
        // A chosen leaf returns its query table and display name along with its field key.
        out = host.run("node treeviewap hrpi_person.number", "click btnok");
        assertTrue(out.contains("returns {fieldquerytable=hsas_bankofferexport_person, fieldvalue=工号, fieldselect=hrpi_person.number}"), out);
    }

    @Test
    void aGroupNodeChoosesNothing() throws Exception {
        // Choosing a leaf and then its group node leaves only the group chosen, so OK closes the
        // dialog without returning a value.
        String out = host.run("open hsas_bankofferdselectcon", "node treeviewap hsas_paydetail.payamount", "node treeviewap hsas_paydetail", "click btnok");
        assertTrue(out.contains("[close] hsas_bankofferdselectcon") && !out.contains("returns"), out);
    }

    @Test
    void textValueIsLimitedTo255Characters() throws Exception {
        // 256 characters is one over the limit, so OK is refused. Dropping one character gives
        // exactly 255, which is accepted.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 256; i++) {
            text.append('a');
        }
        host.run("open hsas_bankofferdtextcon fieldvalue=工资");
        String out = host.run("set fieldvalue " + text, "click btnok");
        assertTrue(out.contains("[error] 字段取值长度不能超过255。") && !out.contains("[close]"), out);
        out = host.run("set fieldvalue " + text.substring(1), "click btnok");
        assertTrue(out.contains("[close] hsas_bankofferdtextcon returns a"), out);
    }

    @Test
    void customAndHeaderFieldDialogsReturnTheirValues() throws Exception {
        // The preset field shows as name(id), and OK returns the whole record of the newly chosen
        // field 42.
        String out = host.run("open hsas_bankofferdcustomcon fieldselect=\"41\"", "set fieldvalue 42", "click btnok");
        assertTrue(out.contains("[value] fieldvalue = 付款账号(41)") && out.contains("returns {fetchpath=p.purpose, name=用途, id=42}"), out);
        out = host.run("open hsas_bankofferfieldcon selectfield=发放批次号", "click btnok");
        assertTrue(out.contains("[close] hsas_bankofferfieldcon returns 发放批次号"), out);
        // Without a preset selectfield, OK does not return the batch-number field.
        out = host.run("open hsas_bankofferfieldcon", "click btnok");
        assertFalse(out.contains("returns 发放批次号"), out);
    }
}

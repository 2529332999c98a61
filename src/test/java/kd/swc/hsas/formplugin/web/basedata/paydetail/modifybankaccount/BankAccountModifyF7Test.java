/*
 * Covers the batch bank-card change form opened from the pay-detail list for three selected
 * details, of which only two enter the form. Before each test the runner replays the put and grant
 * lines of scripts/paydetail-modifybank.txt up to its first open line, opens the list and runs
 * modifybankacct. Tests then set the change way per row, pick new cards, confirm with makesure and
 * inspect the bills that were saved.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.modifybankaccount;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** The batch card change of PD1 (张三, user 2) and PD2 (李四, user 3) from the rows of scripts/paydetail-modifybank.txt; PD3 is paid. */
class BankAccountModifyF7Test {
    private HostScript host;

    @BeforeEach
    void open() throws Exception {
        host = new HostScript();
        // The loop stops at the first open line, so only setup lines before it are replayed; the
        // file is read as UTF-8 because it holds non-ASCII text.
        for (String line : Files.readAllLines(Paths.get("scripts/paydetail-modifybank.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("open ")) {
                break;
            }
            if (line.startsWith("put ") || line.startsWith("grant ")) {
                host.run(line);
            }
        }
        String out = host.run("open hsas_paydetail", "select 3000000001,3000000002,3000000003", "do modifybankacct");
        // The tip counts three handled details with one left out, PD3 is absent, each remaining
        // row has its own auditor, and row 1 has its contact filled in.
        assertTrue(out.contains("[tip] 共处理3条发放明细，1条") && out.contains("[value] auditor[0] = 王审批(2)")
            && out.contains("[value] auditor[1] = 赵复核(3)") && out.contains("[value] percontact[1] = (482)") && !out.contains("PD3("), out);
    }

    @Test
    void aCardChangedDirectlyIsApprovedAtOnceAndTheOtherGoesToItsHandler() throws Exception {
        // set takes the row index last; way 3 on row 0 sets that row's auditor to the admin, and
        // modify opens the card picker filtered to the row's employee 61.
        String out = host.run("set acctmodifyway 3 0", "row entryentity 0", "do modify");
        assertTrue(out.contains("[value] auditor[0] = 管理员(1)") && out.contains("where [employee.id = 61]"), out);
        out = host.run("pick 486");
        // Picking card 486 fills the account and colours the cell #26B175 to mark it as changed.
        assertTrue(out.contains("[value] bankaccount[0] = 6225880099998888") && out.contains("setRowStyle[0, bankaccount, #26B175]"), out);
        // Row 1 gets way 2 and auditor 2 through the batch dialog, then makesure and OK save both
        // details.
        out = host.run("selectrows entryentity 1", "do batchoperate", "set acctmodifyway 2", "set auditor 2", "click btnok",
            "do makesure", "answer OK");
        assertTrue(out.contains("[value] auditor[1] = 王审批(2)") && out.contains("[success] 操作成功。") && out.contains("[saved] hsas_paydetail 3000000002"), out);
        // The regex pairs each saved bill id with the last digit of the detail saved right after
        // it, so billOfDetail maps "1" and "2" to the bills of 3000000001 and 3000000002.
        Matcher bills = Pattern.compile("hsas_acctmodifybill (\\d+)\n  \\[saved\\] hsas_paydetail 300000000(\\d)").matcher(out);
        Map<String, String> billOfDetail = new HashMap<>();
        while (bills.find()) {
            billOfDetail.put(bills.group(2), bills.group(1));
        }
        out = host.run("open hsas_acctmodifybill pk=" + billOfDetail.get("1"), "get billstatus", "get modifyperbankcard 0", "get perbankcard 0");
        // The direct change's bill is in status E, with new card 72 replacing card 71.
        assertTrue(out.contains("billstatus = E") && out.contains("modifyperbankcard = (72)") && out.contains("perbankcard = (71)"), out);
        out = host.run("close", "open hsas_acctmodifybill pk=" + billOfDetail.get("2"), "get billstatus");
        assertTrue(out.contains("billstatus = B"), out);
    }

    @Test
    void directChangesNeedAPickedCardAndLeavingThemRestoresTheOldCard() throws Exception {
        // A direct-change row needs a picked card before makesure is accepted, so the error names
        // row 1 and no confirm follows.
        String out = host.run("set acctmodifyway 3 0", "do makesure");
        assertTrue(out.contains("[error] 第1行：请先更正银行卡信息。") && !out.contains("[confirm]"), out);
        // With both rows on way 3, both fail the check, and the operation result form reports two
        // failures.
        out = host.run("set acctmodifyway 3 1", "do makesure");
        assertTrue(out.contains("[show] hsbp_operationresult") && out.contains("共2条数据，校验成功0条，失败2条。"), out);
        // Switching row 0 back to way 1 after picking restores the old account, its auditor and
        // the default colour #333333.
        out = host.run("close", "row entryentity 0", "do modify", "pick 486", "set acctmodifyway 1 0");
        assertTrue(out.contains("[value] bankaccount[0] = 6222000011112222") && out.contains("[value] auditor[0] = 王审批(2)")
            && out.contains("setRowStyle[0, bankaccount, #333333]"), out);
    }

    @Test
    void detailsPaidMeanwhileAreLeftOutAndAnEmptiedFormCloses() throws Exception {
        // PD2 is put again with pay state "2", so makesure counts it as invalid and saves only
        // PD1.
        host.run("put hsas_paydetail {\"id\":3000000002,\"number\":\"PD2\",\"org\":{\"id\":100},\"salaryfilehis\":{\"id\":32},"
            + "\"paystate\":\"2\",\"onholdstatus\":\" \",\"ismustbankcard\":true,\"perbankcard\":{\"id\":73}}");
        String out = host.run("do makesure", "answer OK");
        assertTrue(out.contains("returns {\"allSize\":2,\"invalidSize\":1}") && out.contains("[tip] 共选中2条发放明细，1条")
            && out.contains("[saved] hsas_paydetail 3000000001") && !out.contains("[saved] hsas_paydetail 3000000002"), out);
        // After that save, running the change on PD1 alone no longer opens the change form.
        out = host.run("select 3000000001", "do modifybankacct");
        assertTrue(!out.contains("[open] hsas_acctmodifyf7"), out);
        // 3000000004 is put after the first select and then selected alone; deleting its only
        // entry row closes the form.
        out = host.run("select 3000000001,3000000004", "put hsas_paydetail {\"id\":3000000004,\"salaryfilehis\":{\"id\":31},\"paystate\":\"0\","
            + "\"onholdstatus\":\" \",\"ismustbankcard\":true,\"perbankcard\":{\"id\":71},\"org\":{\"id\":100},\"acctmodifybill\":0}",
            "select 3000000004", "do modifybankacct", "selectrows entryentity 0", "do deleteentry");
        assertTrue(out.contains("[close] hsas_acctmodifyf7"), out);
    }
}

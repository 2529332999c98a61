/*
 * Tests the agency pay bill form, its list and the currency confirm dialog, on data replayed from
 * the script's put and grant lines before each test. Bill 700 is extended with pay details picked
 * from a list, then shows totals, per-row colouring and an overview per currency. Submit rechecks
 * every entry row. The list filters by org and asks for confirmation before opening a new bill.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class AgencyPayTest {
    private HostScript host;

    /** The rows of scripts/agencypay.txt: orgs, currencies, pay details PD1-PD5 and bills DF-001 (id 700), DF-002. */
    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        for (String line : Files.readAllLines(Paths.get("scripts/agencypay.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("put ") || line.startsWith("grant ")) {
                host.run(line);
            }
        }
    }

    @Test
    void billPicksPayDetailsAndShowsTotalsPerCurrency() throws Exception {
        String out = host.run("open hsas_agencypaybill pk=700");
        assertTrue(out.contains("[value] amount = ¥1,000,000.00") && out.contains("[qrcode] qrcodeap = DF-001"), out);
        out = host.run("close", "do donothing_addent");
        // on hold (PD2), linked to the bill already in the entry (PD3), stopped (PD4) and other org (PD5) are not offered
        assertTrue(out.contains("[row] id=501") && !out.contains("id=502") && !out.contains("id=504") && !out.contains("id=505"), out);
        // Adding details brings the entry to three rows, one of them paid, with each amount
        // formatted in its own row's currency.
        out = host.run("select 501,502", "close");
        assertTrue(out.contains("[value] agentpayorg[1] = 总公司(100)") && out.contains("[value] paystate[1] = 0"), out);
        assertTrue(out.contains("[value] totalcount = 3") && out.contains("[value] paidcount = 1"), out);
        assertTrue(out.contains("[value] payamount[1] = ¥12,345.68") && out.contains("[value] payamount[2] = $800.00"), out);
        assertTrue(out.contains("{r=2, c=onholdstatus, s={bc=#ff991c}}") && out.contains("[visible] overviewshow = true"), out);
        out = host.run("close", "click openoverview", "close", "close");
        assertTrue(out.contains("currencyName=人民币") && out.contains("[value] currency = 美元"), out);
    }

    @Test
    void submitRechecksEveryRowAndRefusesAnEmptyEntry() throws Exception {
        host.run("open hsas_agencypaybill pk=700", "close", "do donothing_addent", "select 501,502", "close", "close");
        // Submit fails on row 3, which no longer meets the adding conditions, and nothing is
        // saved.
        String out = host.run("do submitfi");
        assertTrue(out.contains("[error] 代发分录第3行：数据发生变化，不符合添加条件，请确认调整。") && !out.contains("[saved]"), out);
        // Removing one entry row drops the count to 2, and the bill then saves.
        out = host.run("selectrows entryentity 2", "do deleteentry", "close", "do submitfi");
        assertTrue(out.contains("[value] totalcount = 2") && out.contains("[saved] hsas_agencypaybill 700"), out);
        // A new bill with no entry rows is refused and its submit cancelled.
        out = host.run("close", "open hsas_agencypaybill", "close", "do submitfi");
        assertTrue(out.contains("[tip] 代发分录不能为空。") && out.contains("submitfi cancelled"), out);
    }

    @Test
    void listShowsPermittedOrgsAndNewBillGoesToThePayDetailListOnYes() throws Exception {
        String out = host.run("open hsas_agencypaybill_list");
        // Only org 100 is permitted, so bill 701 is not listed.
        assertTrue(out.contains("where [org in [100]]") && out.contains("id=700") && !out.contains("id=701"), out);
        // Answering No shows nothing; answering Yes opens the pay detail list in a new tab.
        out = host.run("item toolbarap donothing_newpaybill donothing_newpaybill", "answer No");
        assertTrue(out.contains("[confirm] ConfirmCallBackId_NewPayBill: 即将跳转发放明细列表新增代发单") && !out.contains("[show]"), out);
        out = host.run("item toolbarap donothing_newpaybill donothing_newpaybill", "answer Yes");
        assertTrue(out.contains("[show]") && out.contains("MainNewTabPage"), out);
    }

    @Test
    void confirmReturnsTheSplitChoiceAndExportsFailures() throws Exception {
        // With isShowSplit false, the split option and the export are hidden and issplit returns
        // false. A failList lets the export produce a file named after the operation.
        String out = host.run("open hsas_agencycurconfirm context=确认 isShowSplit=false", "click btnyes");
        assertTrue(out.contains("[visible] exportexcel = false") && out.contains("[visible] issplitap = false"), out);
        assertTrue(out.contains("returns {issplit=false, result=true}"), out);
        out = host.run("open hsas_agencycurconfirm context=确认 failList=\"[\\\"币别未设置\\\"]\" operateName=生成", "set issplit true",
            "click exportexcel", "click btnyes");
        assertTrue(out.contains("[download] file:") && out.contains("生成发放明细_错误详情_") && out.contains("returns {issplit=true, result=true}"), out);
    }
}

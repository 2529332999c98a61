/*
 * Exercises bank-offer export and the bank report log through a runner seeded by
 * PayDetailScriptData. An export needs a template set; it starts a progress bar, and clicking that
 * bar completes the export, downloads the files and counts successes, after which the detail may
 * be invalidated. The log tests check that record, invalidate and download act only on rows of the
 * current user. The multi-bank tests first replay the script's bank and template rows, and one
 * test runs the export task and its click handler by class name, using the record id the export
 * printed.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankoffer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsas.formplugin.web.basedata.paydetail.PayDetailScriptData;

/** Bank offers on the rows of scripts/paydetail.txt: PD1 payable with a card, template TPL1, logs LOG-1 (own) and LOG-2 (another user's). */
class BankOfferTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = PayDetailScriptData.load();
    }

    @Test
    void exportNeedsATemplateThenWritesTheFileAndMarksTheDetail() throws Exception {
        // Running donothing_bankoffer on 501 opens the offer dialog that the export commands act
        // on.
        host.run("open hsas_paydetail", "select 501", "do donothing_bankoffer");
        String out = host.run("do donothing_export");
        // Without a template set, the export is cancelled with a fill-in tip.
        assertTrue(out.contains("[tip] 请按要求填写“bankoffertpl”。") && out.contains("donothing_export cancelled"), out);
        out = host.run("set bankoffertpl 451", "do donothing_export");
        // With template 451 set, the export returns the template data with isOk true, saves a
        // template record and starts the progress bar.
        assertTrue(out.contains("returns {bankOfferData=[工行报盘模板(451) v0], isOk=true}")
            && out.contains("[saved] hsas_bankoffertplrec") && out.contains("[progress] exportprogressbar started"), out);
        // Clicking the progress bar finishes the export: one success, a file named after the
        // template, and the bar at 100%.
        out = host.run("click exportprogressbar");
        assertTrue(out.contains("[text] successnum = 1") && out.contains("[download] file:") && out.contains("工行报盘模板_")
            && out.contains("[progress] exportprogressbar 100%") && out.contains("[text] statelabel = 导出完成"), out);
        // the detail is now exported, so it may be invalidated
        out = host.run("close", "select 501", "do donothing_bankoffer_invalid");
        assertTrue(out.contains("[confirm] callbackid_bankofferinvalidsecond") && !out.contains("[error]"), out);
    }

    @Test
    void logActionsAreForTheOwnRowsOnly() throws Exception {
        String out = host.run("open hsas_bankreportlog");
        // The own row 461 shows download and preview, while both actions are hidden on row 462,
        // which belongs to another user.
        assertTrue(out.contains("id=461 listoperationcolumnap = [donothing_down, donothing_preview]")
            && out.contains("id=462 listoperationcolumnap = [donothing_down(hidden), donothing_preview(hidden)]"), out);
        // Both record and invalidate refuse 462, each with its own error.
        out = host.run("select 462", "do donothing_record", "do donothing_invalid");
        assertTrue(out.contains("[error] 不允许对非本人操作的银行报盘进行结果记录。") && out.contains("[error] 报盘记录为非本人操作数据或已失效"), out);
        out = host.run("select 461", "do donothing_invalid", "answer OK", "set largereason 退回", "do donothing_ok");
        // Once 461 is invalidated its download action is hidden, while preview stays visible.
        assertTrue(out.contains("[show] hsas_bankofferinvareason") && out.contains("[success] 报盘失效成功。")
            && out.contains("id=461 listoperationcolumnap = [donothing_down(hidden), donothing_preview]"), out);
        // with another user's row selected too, the dialog opens but only the own row is recorded
        host.run("put hsas_bankreportlog {\"id\":463,\"number\":\"LOG-3\",\"isfailure\":false,\"creator\":{\"id\":1}}");
        // LOG-3 is added unfailed with creator id 1; recorded together with 462, it gives one
        // success and one failure.
        out = host.run("select 463,462", "do donothing_record", "set largeresult 已付款", "do donothing_ok");
        assertTrue(out.contains("title=共2条报盘记录，1条记录结果成功，1条失败。, failList=[报盘记录为非本人操作数据或已失效。]"), out);
    }

    @Test
    void previewOpensXlsxInTheOfficePageAndOtherFilesByTheirPreviewAddress() throws Exception {
        // For the xlsx log 461, preview opens the office page, and opening hsas_boexcelpreview
        // loads the file from its stored path.
        String out = host.run("open hsas_bankreportlog", "select 461", "do donothing_preview", "open hsas_boexcelpreview");
        assertTrue(out.contains("[openurl] weboffice.html?formId=hsas_boexcelpreview") && out.contains("opens log1.xlsx from file:/tmp/log1.xlsx"), out);
        // Row 462's file is not an xlsx, so preview opens that file's own preview address instead.
        out = host.run("close", "select 462", "do donothing_preview");
        assertTrue(out.contains("[openurl] https://files.example/preview.do?id=2"), out);
    }

    /** The put lines of scripts/paydetail.txt from its two banks on: banks, templates and their details. */
    private void putTheScriptsBanksAndDetails() throws Exception {
        // The sublist starts at the bank-setting row, found by its exact text; if the text
        // differs, indexOf gives -1 and subList throws IndexOutOfBoundsException.
        List<String> lines = Files.readAllLines(Paths.get("scripts/paydetail.txt"), StandardCharsets.UTF_8);
        for (String line : lines.subList(lines.indexOf("put hsas_bankcgsetting [{\"id\":41,\"name\":\"工商银行\",\"type_code\":\"ICBC\"},"
            + "{\"id\":42,\"name\":\"招商银行\",\"type_code\":\"CMB\"}]"), lines.size())) {
            // Only put lines are replayed, so grants and opens from that point on are skipped.
            if (line.startsWith("put ")) {
                host.run(line);
            }
        }
    }

    @Test
    void severalBanksGetARowEachAndEachTemplateItsBanksFile() throws Exception {
        putTheScriptsBanksAndDetails();
        // Selecting 516 and 517 gives one row per bank; row 1 is preset with template 453, while
        // row 0 has none.
        String out = host.run("open hsas_paydetail", "select 516,517", "do donothing_bankoffermul");
        assertTrue(out.contains("[value] bankcgsetting[0] = 工商银行(41)") && out.contains("[value] bankoffertpl[1] = 通用模板(453)")
            && !out.contains("bankoffertpl[0]"), out);
        out = host.run("do donothing_export", "f7 bankoffertpl 0");
        // The export stops at row 0's empty template, and that row's picker offers templates of
        // banktype 1, or of banktype 2 tied to bank 41.
        assertTrue(out.contains("[tip] 请按要求填写“bankoffertpl”。") && out.contains("filters [banktype = '1' OR (banktype = '2' AND (bankcgsettingid = 41))]"), out);
        // set takes the row index after the value, so template 451 goes to row 0; each template
        // then writes its own file, two in all.
        out = host.run("set bankoffertpl 451 0", "do donothing_export", "click exportprogressbar");
        assertTrue(out.contains("[download] file:/tmp/工行报盘模板_") && out.contains("[download] file:/tmp/通用模板_")
            && out.contains("[text] successnum = 2"), out);
    }

    @Test
    void aCardlessDetailOfTheFirstBankCountsAsFailed() throws Exception {
        putTheScriptsBanksAndDetails();
        // PD18 must have a bank card but has none, so among 516, 517 and 518 it is the one
        // failure.
        host.run("put hsas_paydetail {\"id\":518,\"number\":\"PD18\",\"org\":{\"id\":100},\"acctmodifybill\":0,\"paystate\":\"0\","
            + "\"agencypaystate\":\"0\",\"bankofferstatus\":\"0\",\"onholdstatus\":\" \",\"abandonedstatus\":false,\"ismustbankcard\":true,"
            + "\"perbankcard\":0,\"agentpaybank\":{\"id\":81},\"paysubjecthis\":{\"id\":401},\"payamount\":300,\"paycurrency\":{\"id\":1}}");
        String out = host.run("open hsas_paydetail", "select 516,517,518", "do donothing_bankoffermul", "set bankoffertpl 451 0",
            "do donothing_export", "click exportprogressbar");
        assertTrue(out.contains("[text] successnum = 2") && out.contains("[text] failnum = 1"), out);
    }

    @Test
    void theBackgroundTaskFeedsTheExportBackAndItsBallReopensTheProgress() throws Exception {
        String out = host.run("open hsas_paydetail", "select 501", "do donothing_bankoffer", "set bankoffertpl 451", "do donothing_export");
        // The record id printed by the export is captured so that the background task can be run
        // for that record.
        Matcher record = Pattern.compile("recordId=([0-9a-f-]+)").matcher(out);
        assertTrue(record.find(), out);
        // The task class runs with that record id and a total of one; after the wait, its click
        // class reopens the progress, which reports completion and isTaskEnd.
        out = host.run("task kd.swc.hsas.formplugin.web.basedata.paydetail.bankoffer.BankOfferExportTask recordId=" + record.group(1) + " totalNum=1",
            "wait", "taskclick kd.swc.hsas.formplugin.web.basedata.paydetail.bankoffer.BankOfferExportTaskClick");
        assertTrue(out.contains("银行报盘导出已完成。") && out.contains("isTaskEnd=true") && out.contains("[text] totalnum = 1"), out);
    }
}

/*
 * Drives the business data forms and lists through a HostScript. Each run call takes text commands
 * and returns the printed output, which the test then searches. Every test starts from a fresh
 * host loaded with the put and grant lines of scripts/bizdatatpl.txt, so the record ids used come
 * from that data unless a test puts rows itself. The tests cover entering one-off data, changing
 * the item, audit, abandon, reject, end-date and start-date updates, transfers and import. They
 * check tips, confirmations, saved records and the rows the lists show afterwards.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class BizDataTest {
    /**
     * A new host is built for each test, so one test's commands never affect another.
     */
    private HostScript host;

    /** The data of scripts/bizdatatpl.txt: its put and grant lines. */
    static HostScript withScriptData() throws Exception {
        HostScript host = new HostScript();
        // All other lines of the script are skipped, so only its data and permissions are loaded,
        // not its form steps.
        for (String line : Files.readAllLines(Paths.get("scripts/bizdatatpl.txt"))) {
            if (line.startsWith("put ") || line.startsWith("grant ")) {
                host.run(line);
            }
        }
        return host;
    }

    @BeforeEach
    void data() throws Exception {
        host = withScriptData();
    }

    @Test
    void oneOffDataIsEnteredAndTakesTheOrgOfItsSalaryFile() throws Exception {
        host.run("open hsas_nonrecurbizdata");
        // The item choices are listed before any salary file is set, and only the overtime item is
        // expected among them. Selecting item 42 must then show the currency field and make it
        // required.
        String out = host.run("f7 bizitem", "set salaryfile 31", "set bizitem 42");
        assertTrue(out.contains("[f7 row] 加班时长(41)") && !out.contains("出勤天数") && !out.contains("备注"), out);
        assertTrue(out.contains("[visible] currency = true") && out.contains("[mustinput] currency true"), out);
        out = host.run("f7 currency", "set currency 1", "set decimalvalue 30.5", "set bsed 2025-03-01", "do save");
        // The currency choices must be limited to ids 1 and 2, and the decimal field must get the
        // control data shown.
        assertTrue(out.contains("filters [id in [1, 2]]") && out.contains("[control] decimalvalue {\"item\":{\"sc\":2}}"), out);
        // The saved record's org is expected to come from salary file 31 without being set.
        assertTrue(out.contains("[value] org = 总公司(100)") && out.contains("[saved] hsas_nonrecurbizdata"), out);
    }

    @Test
    void changingTheItemAsksFirstAndYesShowsTheNewTypesFields() throws Exception {
        host.run("open hsas_nonrecurbizdata", "set salaryfile 31", "set bizitem 41", "set decimalvalue 12.5");
        // Cancel on the change confirmation keeps item 41, and the output must end with that
        // value.
        String out = host.run("set bizitem 42", "answer Cancel", "get bizitem");
        assertTrue(out.contains("[confirm] changeBizItem: 切换后，将清空已填写的值。是否切换？"), out);
        assertTrue(out.endsWith("[value] bizitem = 加班时长(41)"), out);
        // Answering Yes clears the entered value and shows the now-required currency field.
        out = host.run("set bizitem 42", "answer Yes");
        assertTrue(out.contains("[value] decimalvalue = null") && out.contains("[visible] currency = true")
            && out.contains("[mustinput] currency true"), out);
    }

    @Test
    void recurringAuditConfirmsTheEndDatesItShortens() throws Exception {
        // Auditing pk 72 first lists the row its audit would shorten, BD0071, together with the
        // new end date.
        String out = host.run("open hsas_recurbizdata pk=72", "do donothing_audit");
        assertTrue(out.contains("[value] bizdatacode[0] = BD0071") && out.contains("[value] afterbsled[0] = 2025-03-31"), out);
        // Confirming finishes the audit and leaves the status at C.
        out = host.run("do donothing_ok", "get auditstatus");
        assertTrue(out.contains("[operation] audit done") && out.endsWith("auditstatus = C"), out);
        host.run("close");
        // pk 71 is refused with the not-submitted tip, and no audit runs.
        out = host.run("open hsas_recurbizdata pk=71", "do donothing_audit");
        assertTrue(out.contains("[tip] 请选择“已提交”状态的数据。") && !out.contains("[operation] audit"), out);
        host.run("close");
        // pk 73 opens read-only, with save hidden and the bill in VIEW status.
        out = host.run("open hsas_recurbizdata pk=73");
        assertTrue(out.contains("[visible] bar_save = false") && out.contains("[billstatus] VIEW"), out);
    }

    @Test
    void theTabbedFormEmbedsBothLists() throws Exception {
        // The tabbed form embeds the one-off list first, and switching tabap to recurtab embeds
        // the recurring list.
        String out = host.run("open hsas_bizdatadybilllist");
        assertTrue(out.contains("[open] hsas_nonrecurbizdata_list") && out.contains("id=77"), out);
        out = host.run("focus hsas_bizdatadybilllist", "tab tabap recurtab");
        assertTrue(out.contains("[open] hsas_recurbizdata_list") && out.contains("id=71 identifynumber=BD0071"), out);
    }

    @Test
    void abandonAsksForAReasonAndSkipsRowsNotAudited() throws Exception {
        host.run("open hsas_recurbizdata_list", "select 71,74,75");
        // Of the three selected rows, two can be abandoned. Confirming without a reason brings up
        // the reason tip.
        String out = host.run("do donothing_abandon", "do donothing_ok");
        assertTrue(out.contains("abandonCount=2, totalCount=3, hpdiCount=1") && out.contains("[tip] 请填写异常说明。"), out);
        // With a reason given, rows 71 and 74 are saved and 75 is left alone.
        out = host.run("set opreason 已离职", "do donothing_ok");
        assertTrue(out.contains("[saved] hsas_recurbizdata 71") && out.contains("[saved] hsas_recurbizdata 74")
            && !out.contains("hsas_recurbizdata 75") && out.contains("[operation] donothing_abandon done"), out);
        // Selecting only row 75 is refused up front with the audited-status tip.
        out = host.run("select 75", "do donothing_abandon");
        assertTrue(out.contains("[tip] 请选择数据状态为“已审核”的数据。"), out);
    }

    @Test
    void aConfirmedAbandonHandsOnItsOwnPagesRowsWhenAnotherPageAbandonsMeanwhile() throws Exception {
        // The first list leaves its confirmation for row 77 open.
        host.run("open hsas_nonrecurbizdata_list", "select 77", "do donothing_abandon");
        // A second list's confirmation for rows 78 and 80 is cancelled, and that list is closed.
        host.run("open hsas_nonrecurbizdata_list", "select 78,80", "do donothing_abandon", "do donothing_cancel", "close");
        // Confirming the first page's dialog must abandon only 77, as the cache content shows.
        String out = host.run("focus hsas_bizdataopconfirm", "set opreason 已离职", "do donothing_ok", "cacheshow hsas_bizdata_cache_key");
        assertTrue(out.contains("[operation] donothing_abandon done") && out.contains("abandonIdList = [77]"), out);
    }

    @Test
    void batchAuditWantsOneRowPerFileAndItemAndRefusesOverlaps() throws Exception {
        // Adds row 170, a submitted row for file 32 and item 41 with no end, and row 171, for file
        // 31 and item 41, which overlaps existing data.
        host.run("put hsas_recurbizdata [{\"id\":170,\"identifynumber\":\"BD0170\",\"salaryfile\":{\"id\":32},\"bizitem\":{\"id\":41},"
            + "\"bsed\":\"2025-08-01\",\"auditstatus\":\"B\",\"datasources\":\"1\"},{\"id\":171,\"identifynumber\":\"BD0171\","
            + "\"salaryfile\":{\"id\":31},\"bizitem\":{\"id\":41},\"bsed\":\"2024-06-01\",\"bsled\":\"2025-06-30\",\"auditstatus\":\"B\",\"datasources\":\"1\"}]",
            "open hsas_recurbizdata_list");
        // Rows 75 and 170 share file and item, so batch audit refuses them.
        String out = host.run("select 75,170", "do donothing_audit");
        assertTrue(out.contains("批量审核时，同一薪资档案同一循环项目请每次只选择一条数据"), out);
        // Row 171 overlaps BD0076 and BD0071 in a way audit does not resolve.
        out = host.run("select 171", "do donothing_audit");
        assertTrue(out.contains("已有数据[BD0076, BD0071]重叠且不支持自动处理"), out);
        // Rows 72 and 75 together are accepted, and the confirmation lists BD0074 second with its
        // shortened end.
        out = host.run("select 72,75", "do donothing_audit");
        assertTrue(out.contains("[value] bizdatacode[1] = BD0074") && out.contains("[value] afterbsled[1] = 2025-05-31"), out);
    }

    @Test
    void auditRefusesAnEndBeforeTheOpenEndOfTheLatestData() throws Exception {
        host.run("put hsas_recurbizdata {\"id\":172,\"identifynumber\":\"BD0172\",\"salaryfile\":{\"id\":32},\"bizitem\":{\"id\":41},"
            + "\"bsed\":\"2025-08-01\",\"bsled\":\"2025-12-31\",\"auditstatus\":\"B\",\"datasources\":\"1\"}", "open hsas_recurbizdata_list");
        String out = host.run("select 172", "do donothing_audit");
        // Audit must name BD0074 as an overlap it cannot handle.
        assertTrue(out.contains("已有数据[BD0074]重叠且不支持自动处理"), out);
    }

    @Test
    void endDateUpdatesAreCheckedForOverlapAndUnauditShowsCoveredRows() throws Exception {
        // Moving row 73's end earlier leaves no selected row that can be updated.
        host.run("open hsas_recurbizdata_list", "select 73", "do donothing_updatebsled", "set updatebsled 2025-01-15",
            "set descriptionbsled 提前");
        String out = host.run("do donothing_ok");
        assertTrue(out.contains("[tip] 所选数据均不可更新：失效日期早于生效日期或更新后与已有数据重叠。"), out);
        // A missing update description is asked for before anything runs.
        out = host.run("select 74", "do donothing_updatebsled", "set updatebsled 2025-05-31", "do donothing_ok");
        assertTrue(out.contains("[tip] 请填写“更新说明”。"), out);
        // Two oks are needed before the update is reported done, with one row of one updated.
        out = host.run("set descriptionbsled 调整", "do donothing_ok", "do donothing_ok");
        assertTrue(out.contains("updateCount=1, totalCount=1") && out.contains("[operation] donothing_updatebsled done"), out);
        host.run("select 72", "do donothing_audit", "do donothing_ok");
        // After 72 is audited, unaudit lists only BD0071 as a row it covers.
        out = host.run("select 72", "do donothing_unaudit");
        assertTrue(out.contains("[value] bizdatacode[0] = BD0071") && !out.contains("bizdatacode[1]"), out);
    }

    @Test
    void rejectTakesOnlyAuditedFrontEndRowsAndFirstShowsTheRowsTheyUpdated() throws Exception {
        // Row 98 is audited first, so the reject has an audited row; row 99 is the one skipped.
        host.run("open hsas_recurbizdata_list", "select 98", "do donothing_audit", "do donothing_ok");
        String out = host.run("select 98,99", "do donothing_reject", "set opreason 提报有误", "do donothing_ok");
        // Before rejecting, the dialog lists BD0099 with the end date it had before 98's audit.
        assertTrue(out.contains("rejectCount=1, totalCount=2") && out.contains("[text] labelap = 被驳回数据更新过如下关联数据"), out);
        assertTrue(out.contains("[value] bizdatacode[0] = BD0099") && out.contains("[value] beforebsled[0] = 2025-01-31"), out);
        // Confirming saves only 98 and opens no failure page.
        out = host.run("do donothing_ok");
        assertTrue(out.contains("[saved] hsas_recurbizdata 98") && !out.contains("hsas_recurbizdata 99")
            && !out.contains("hsas_bizdatarejectfail"), out);
    }

    @Test
    void rejectingARowWhoseAuditCutNothingListsNoRelatedRows() throws Exception {
        host.run("open hsas_recurbizdata_list", "select 97", "do donothing_audit");
        String out = host.run("select 97", "do donothing_reject", "set opreason 提报有误", "do donothing_ok");
        // The reject must save row 97 without opening the audit confirmation page.
        assertTrue(out.contains("[saved] hsas_recurbizdata 97") && !out.contains("hsas_bizdataauditconfirm"), out);
    }

    @Test
    void aRejectThatFailsInPartShowsItsResultTheFirstFiveErrorsAndThenAll() throws Exception {
        // Rows 362 to 367 start unused. After 361 is audited, seven rows are picked for reject.
        host.run(usedRows(0), "open hsas_recurbizdata_list", "select 361", "do donothing_audit", "do donothing_ok",
            "select 361,362,363,364,365,366,367", "do donothing_reject", "set opreason 提报有误", "do donothing_ok");
        // Marking rows 362 to 367 as used before the final ok makes six of the seven fail the
        // usage-count check.
        String out = host.run(usedRows(1), "do donothing_ok");
        String error = "：请选择数据来源为“前端提报”且使用次数=0，数据状态为“已审核”的数据。";
        assertTrue(out.contains("[open] hsas_bizdatarejectfail") && out.contains("[text] rejectinfo = 共7条数据，驳回成功1条，失败6条。"), out);
        // The HTML message holds errors up to BD0366, while the failinfo entries run from BD0362
        // to BD0367.
        assertTrue(out.contains("[html] errormsg <div") && out.contains("BD0366" + error + "<br/></div>"), out);
        assertTrue(out.contains("[value] failinfo[0] = BD0362" + error) && out.contains("[value] failinfo[5] = BD0367" + error), out);
    }

    /** Rows 362 to 367 of the script's partly failing reject, with the usage count given. */
    private static String usedRows(int usageCount) {
        // Builds one put command for ids 362 to 367, all audited, with source 3, file 32 and item
        // 44, differing only in usagecount. Only the first object is written without a leading
        // comma.
        StringBuilder rows = new StringBuilder("put hsas_recurbizdata [");
        for (int id = 362; id <= 367; id++) {
            rows.append(id == 362 ? "" : ",").append("{\"id\":").append(id).append(",\"identifynumber\":\"BD0").append(id)
                .append("\",\"salaryfile\":{\"id\":32},\"bizitem\":{\"id\":44},\"auditstatus\":\"C\",\"datasources\":\"3\",\"usagecount\":")
                .append(usageCount).append('}');
        }
        return rows.append(']').toString();
    }

    @Test
    void transfersRefuseTwoRowsOfOnePersonAndItem() throws Exception {
        host.run("open hsas_recurbizdata_list");
        // Rows 71 and 76 share person and item, so direct transfer is refused, naming the employee
        // and the item.
        String out = host.run("select 71,76", "do donothing_directtrans");
        assertTrue(out.contains("不支持转移同一个人同一项目的多条循环项业务数据") && out.contains("工号（E001），业务项目（加班时长）"), out);
        // Rows 71 and 73 transfer once group 61 is picked.
        out = host.run("select 71,73", "do donothing_directtrans", "pick 61");
        assertTrue(out.contains("[row] id=61") && out.contains("[operation] donothing_directtrans done"), out);
    }

    @Test
    void transferByEffectiveDateMovesTheRowsFromThatDateToTheChosenGroup() throws Exception {
        host.run("open hsas_recurbizdata_list");
        // Rows 181 and 183 share person and item, so transfer by effective date is refused.
        String out = host.run("select 181,183", "do donothing_bsedtrans");
        assertTrue(out.contains("无法按生效日期转移同一人同一项目的多条循环项业务数据") && out.contains("工号（E001），业务项目（备注）"), out);
        // Moving 181 and 182 to group 62 from a chosen date splits 181. Its earlier part stays in
        // the old group with its usage kept, and the rest moves with usage reset to 0.
        out = host.run("select 181,182", "do donothing_bsedtrans", "set payrollgroup 62", "set bsed 2025-07-01", "set bsled 2025-12-31",
            "do donothing_ok");
        assertTrue(out.contains("datavalue=驻外 bsed=2025-01-01 bsled=2025-06-30 auditstatus=C usagecount=2 payrollgroup.name=总部核算组")
            && out.contains("datavalue=驻外 bsed=2025-07-01 bsled=2025-12-31 auditstatus=C usagecount=0 payrollgroup.name=分部核算组")
            && out.contains("datavalue=兼职 bsed=2025-09-01 bsled=2025-10-31 auditstatus=C usagecount=0 payrollgroup.name=分部核算组"), out);
    }

    @Test
    void transferByEffectiveDateNeedsGroupAndDateAndRefusesAnEndBeforeIt() throws Exception {
        host.run("open hsas_recurbizdata_list");
        // Without a date, the tip asks for both group and date, and the dialog stays open.
        String out = host.run("select 181,182", "do donothing_bsedtrans", "set payrollgroup 62", "do donothing_ok");
        assertTrue(out.contains("[tip] 请填写“薪资核算组”和“生效日期”。") && !out.contains("[close]"), out);
        // An end before the chosen start fails the operation, and nothing is saved.
        out = host.run("set bsed 2025-07-01", "set bsled 2025-06-30", "do donothing_ok");
        assertTrue(out.contains("donothing_bsedtrans failed: 业务数据BD0181：失效日期早于生效日期，不可转移。") && !out.contains("[saved]"), out);
    }

    @Test
    void oneOffRejectAndStartDateUpdateTakeOnlyQualifiedRows() throws Exception {
        host.run("open hsas_nonrecurbizdata_list");
        // Only one of rows 77 and 79 can be rejected.
        String out = host.run("select 77,79", "do donothing_reject");
        assertTrue(out.contains("rejectCount=1, totalCount=2"), out);
        // Row 79 does not qualify for a start-date update.
        out = host.run("do donothing_cancel", "select 79", "do donothing_updatebsed");
        assertTrue(out.contains("仅支持数据状态为“已审核”，且使用次数为0的数据更新生效日期。"), out);
        // The dialog returns its values to the list, and the update runs.
        out = host.run("select 80", "do donothing_updatebsed", "set updatebsed 2025-03-10", "set description 补录", "do donothing_ok");
        assertTrue(out.contains("returns {description=补录, operate=ok, updatebsed=2025-03-10}")
            && out.contains("[operation] donothing_updatebsed done"), out);
    }

    @Test
    void operationsChangeTheRowsTheListsShow() throws Exception {
        // Saves a new one-off row and audits 72, so the lists afterwards reflect earlier
        // operations as well.
        host.run("open hsas_nonrecurbizdata", "set salaryfile 31", "set bizitem 42", "set currency 2", "set decimalvalue 30.6",
            "set bsed 2025-03-01", "do save", "close", "open hsas_recurbizdata pk=72", "do donothing_audit", "do donothing_ok", "close");
        String out = host.run("open hsas_recurbizdata_list", "select 72", "do donothing_updatebsled", "set updatebsled 2025-12-31",
            "set descriptionbsled 年底", "do donothing_ok", "do donothing_ok", "select 72,73", "do donothing_directtrans", "pick 61");
        // The recurring list must show BD0071 cut by 72's audit and the updated, transferred row
        // with usage 0.
        assertTrue(out.contains("id=71 identifynumber=BD0071 salaryfile.name=张三 bizitem.name=加班时长 datavalue=8 bsed=2025-01-01 bsled=2025-03-31")
            && out.contains("bsed=2025-04-01 bsled=2025-12-31 auditstatus=C usagecount=0 payrollgroup.name=总部核算组"), out);
        // Row 81 is already used, so only 78 is rejected; after that, row 80's start date is
        // updated.
        host.run("put hsas_nonrecurbizdata {\"id\":81,\"salaryfile\":{\"id\":32},\"bizitem\":{\"id\":42},\"bsed\":\"2025-03-01\","
            + "\"auditstatus\":\"C\",\"datasources\":\"3\",\"usagecount\":1}", "open hsas_nonrecurbizdata_list", "select 78,81",
            "do donothing_reject", "set opreason 有误", "do donothing_ok", "select 80", "do donothing_updatebsed", "set updatebsed 2025-03-10",
            "set description 补录", "do donothing_ok");
        out = host.run("do donothing_grptrans", "pick 62");
        // The one-off list then shows the new row, rejected 78, used 81 unchanged, and the moved
        // row with its new start, org and group.
        assertTrue(out.contains("datavalue=31 bsed=2025-03-01 auditstatus=A") && out.contains("id=78 identifynumber=BD0078")
            && out.contains("bsed=2025-03-06 auditstatus=R") && out.contains("bsed=2025-03-01 auditstatus=C usagecount=1")
            && out.contains("bsed=2025-03-10 auditstatus=C usagecount=0 org.name=分公司 payrollgroup.name=分部核算组"), out);
    }

    @Test
    void importDropsNumberItemsWithACurrencyAndFillsTheFilesOrg() throws Exception {
        // Imports two rows through BizDataImportPlugin. The second gives a currency for a numeric
        // item and is rejected.
        String out = host.run("billimport hsas_nonrecurbizdata kd.swc.hsas.formplugin.web.bizdatatpl.BizDataImportPlugin "
            + "[{\"salaryfile\":{\"number\":\"SF001\"},\"bizitem\":{\"number\":\"BI001\"},\"datavalue\":\"3\"},"
            + "{\"salaryfile\":{\"number\":\"SF002\"},\"bizitem\":{\"number\":\"BI001\"},\"currency\":{\"number\":\"CNY\"},\"datavalue\":\"4\"}]");
        assertTrue(out.contains("1 saved, 1 failed") && out.contains("row 2: 数值类型的业务项目币种必须为空"), out);
        // Only the first row reaches the list, with its org filled in from the salary file.
        out = host.run("open hsas_nonrecurbizdata_list");
        assertTrue(out.contains("bizitem.name=加班时长 datavalue=3") && out.contains("org.name=总公司"), out);
        assertFalse(out.contains("datavalue=4 "), out);
    }
}

/*
 * Exercises the pay-detail list end to end through a HostScript runner seeded by
 * PayDetailScriptData: pay write-back, links to calc persons and change bills, agency bill
 * generation, detail regeneration, bank offers and card changes. A fresh runner is built and the
 * list opened before every test, so each test starts from the same rows, and any put or grant it
 * runs stays local to it. Tests add rows with put lines, often built by detail(), and assert on
 * the text each run call returns. Several steps close a dialog first so the next command acts on
 * the list again.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** The pay-detail list (hsas_paydetail) on the rows of scripts/paydetail.txt: PD1 and PD4 payable, PD2 paid, PD3 exported and in change bill AM-001. */
class PayDetailListTest {
    private HostScript host;

    @BeforeEach
    void open() throws Exception {
        host = PayDetailScriptData.load();
        String out = host.run("open hsas_paydetail");
        // The open is checked for currency formatting: each amount carries its currency's symbol
        // and thousands grouping, and 0.50 keeps both decimals.
        assertTrue(out.contains("[cell] id=501 payamount = ¥12,345.60") && out.contains("[cell] id=503 payamount = ¥0.50")
            && out.contains("[cell] id=504 payamount = $300.00"), out);
        // The person-name column is expected to be marked fixed on the list.
        assertTrue(out.contains("salaryfilehis.person.name(fixed)"), out);
    }

    @Test
    void payWritesBackAndReportsTheRowsItRefused() throws Exception {
        String out = host.run("select 501,502", "do payroll");
        // Paying 501 and 502 saves calc person 801 and reports one success and one failure, in
        // line with PD1 being payable and PD2 already paid.
        assertTrue(out.contains("[saved] hsas_calperson 801") && out.contains("title=共2条数据，完成付款成功1条，失败1条"), out);
        // The result dialog is closed before the next select; paying 504 alone gives the plain
        // success message instead of the count title.
        out = host.run("close", "select 504", "do payroll");
        assertTrue(out.contains("[success] 付款成功。"), out);
        out = host.run("do exportlist");
        // The export is refused with a permission error and the operation is reported as
        // cancelled.
        assertTrue(out.contains("[error] 无“发放明细”的“导出”权限，请联系管理员。") && out.contains("exportlist cancelled"), out);
    }

    @Test
    void linksOpenTheCalcPersonsAndTheChangeBills() throws Exception {
        // The close between the two links returns to the list, so the bill-number link runs on row
        // 501 of the list and not on the calc-person form.
        String out = host.run("link caltask_number 501", "close", "link acctmodifybill_billno 501");
        // The task link passes task 310 as payrolltaskdataid, while row 501's bill-number link
        // ends in the not-found error.
        assertTrue(out.contains("{payrolltaskdataid=310}") && out.contains("[error] 数据已不存在。"), out);
        // The calc-person list is filtered by that task id and holds three rows.
        assertTrue(out.contains("[list] hsas_calperson: 3 rows where [caltask.id = 310]")
            && out.contains("[row] id=804 filenumber=SF002 name=李四 empnumber=E002 calstatus=5"), out);
        out = host.run("link acctmodifybill_billno 503");
        // PD3's bill link opens the change-bill list filtered through defaultIds to its bill 651.
        assertTrue(out.contains("{defaultIds=[651]}") && out.contains("[open] hsas_acctmodifybill_list") && out.contains("hsas_acctmodifybill: 1 rows"), out);
    }

    @Test
    void agencyBillsAreGeneratedPerOrgAndGroupAfterTheConfirm() throws Exception {
        // PD2 alone fails the agency checks up front, so no confirm dialog is shown.
        String out = host.run("select 502", "do donothing_createagency");
        assertTrue(out.contains("[error] 生成代发单失败。明细需满足以下所有条件") && !out.contains("[show]"), out);
        out = host.run("select 501,502,504", "do donothing_createagency");
        // Selecting 501, 502 and 504 brings up the confirm, whose text names both several
        // receiving currencies and different payroll management orgs.
        assertTrue(out.contains("[show] hsas_agencycurconfirm") && out.contains("包含多种收款币种，并且，不同算发薪管理组织"), out);
        // Confirming reports three selected, two qualifying and two bills made, with PD2 listed as
        // the one failure.
        out = host.run("click btnyes");
        assertTrue(out.contains("[text] title = 共选择3条发放明细，2条符合条件，成功生成2张代发单。1条失败。")
            && out.contains("发放明细PD2：不满足生成代发单的条件。<br/></div>"), out);
        // Two grants on hsas_agencypaybill are added before the view button opens the generated
        // bills.
        out = host.run("grant hsas_agencypaybill 47150e89000000ac 100", "grant hsas_agencypaybill 47150e89000000ac 200",
            "click btnviewbill");
        assertTrue(out.contains("[open] hsas_agencypaybill_list") && out.contains("[list] hsas_agencypaybill: 2 rows where [id in ["), out);
        // The regex needs PD1's row to carry a bill number of AGENCYPAYBILL followed by digits,
        // while another row still shows a null bill number; (?s) lets .* run across line breaks.
        assertTrue(out.matches("(?s).*id=501 number=PD1 .*agencypaybill.billno=AGENCYPAYBILL\\d+\n.*")
            && out.contains("agencypaybill.billno=null") && out.contains("[operation] refresh done"), out);
        // Row 504's bill link opens its bill read-only, and that bill holds one detail of $300.00.
        out = host.run("close", "link agencypaybill_billno 504");
        assertTrue(out.contains("[open] hsas_agencypaybill (VIEW") && out.contains("[value] payamount[0] = $300.00")
            && out.contains("[text] summaryorg = 分公司") && out.contains("[value] totalcount = 1"), out);
    }

    @Test
    void theAgencyResultListsAllErrorsWhenMoreThanFive() throws Exception {
        // Five rows with pay state "2" are added; together with 502 they give six failures, which
        // is more than five.
        host.run("put hsas_paydetail [" + detail(521, 821, "2", "0") + "," + detail(522, 822, "2", "0") + "," + detail(523, 823, "2", "0")
            + "," + detail(524, 824, "2", "0") + "," + detail(525, 825, "2", "0") + "]");
        String out = host.run("select 501,502,521,522,523,524,525", "do donothing_createagency");
        // failinfo[5] is the sixth entry, so all six errors are listed and none are cut off at
        // five.
        assertTrue(out.contains("6条失败。") && out.contains("[value] failinfo[5] = 发放明细PD525：不满足生成代发单的条件。"), out);
    }

    @Test
    void currenciesSplitOnRequestAndGeneratedDetailsAreNotTakenAgain() throws Exception {
        // PD9 is paid in currency id 2, and with 501 selected as well the confirm asks about
        // several currencies.
        host.run("put hsas_paydetail {\"id\":509,\"number\":\"PD9\",\"org\":{\"id\":100},\"payrollgroup\":{\"id\":300},"
            + "\"acctmodifybill\":0,\"paystate\":\"0\",\"agencypaystate\":\"0\",\"bankofferstatus\":\"0\",\"onholdstatus\":\" \","
            + "\"abandonedstatus\":false,\"ismustbankcard\":false,\"paysubjecthis\":{\"id\":400},\"payamount\":200,\"paycurrency\":{\"id\":2}}");
        String out = host.run("select 501,509", "do donothing_createagency");
        assertTrue(out.contains("{context=检测到符合条件的明细中包含多种收款币种，是否继续？}"), out);
        // With issplit set to true, both details qualify and two bills are generated.
        out = host.run("set issplit true", "click btnyes");
        assertTrue(out.contains("title=共选择2条发放明细，2条符合条件，成功生成2张代发单。,"), out);
        // Running it again on 501 now fails up front, since that detail has already been used for
        // a bill.
        out = host.run("close", "select 501", "do donothing_createagency");
        assertTrue(out.contains("[error] 生成代发单失败。明细需满足以下所有条件") && !out.contains("[show]"), out);
    }

    @Test
    void regenerationRedoesTheCalcRecordsWhoseDetailsAllQualify() throws Exception {
        // Rows 511 and 512 share calc record 811; selecting 511 with 503 touches two calc records
        // in all.
        host.run("put hsas_paydetail [" + detail(511, 811, "0", "0") + "," + detail(512, 811, "3", "0") + "]");
        String out = host.run("select 511,503", "do recreatedetail", "answer OK");
        // Only record 811 reaches the regeneration service for task 3100000000002, and the title
        // counts one success and one failure out of the two records.
        assertTrue(out.contains("[service] hscs IPayDetailService.synCreatePayDetail task 3100000000002 (Long): 1 of 1 calc persons")
            && out.contains("title=选中明细关联核算记录共2条，1条成功，1条失败。") && out.contains("failList=[重新生成明细失败。"), out);
        // Row 503's record is the failure, so 503 is not saved again.
        assertFalse(out.contains("[saved] hsas_paydetail 503"), out);
    }

    @Test
    void regenerationRefusesACalcRecordWithADetailInPayment() throws Exception {
        // Record 814's second detail differs only by agency pay state "1", and that alone makes
        // the whole regeneration refused before any service call or dialog.
        host.run("put hsas_paydetail [" + detail(514, 814, "0", "0") + "," + detail(515, 814, "0", "1") + "]");
        String out = host.run("select 514,503", "do recreatedetail", "answer OK");
        assertTrue(out.contains("[error] 重新生成明细失败。选中明细关联的核算记录") && !out.contains("[service]")
            && !out.contains("[show]"), out);
    }

    /**
     * Builds the JSON of a minimal pay-detail row of task 3100000000002, numbered PD plus its id,
     * with amount 10 in currency id 1; for example, detail(511, 811, "0", "0") gives id 511,
     * number PD511 and calpersonid 811. Rows that share calPersonId belong to the same calc record
     * in these tests.
     */
    private static String detail(long id, long calPersonId, String payState, String agencyPayState) {
        return "{\"id\":" + id + ",\"number\":\"PD" + id + "\",\"caltask\":{\"id\":3100000000002},\"calpersonid\":" + calPersonId
            + ",\"acctmodifybill\":0,\"paystate\":\"" + payState + "\",\"agencypaystate\":\"" + agencyPayState
            + "\",\"onholdstatus\":\" \",\"abandonedstatus\":false,\"payamount\":10,\"paycurrency\":{\"id\":1}}";
    }

    @Test
    void bankOfferCountsOnlyEligibleDetailsAndInvalidationNeedsAnExportedOne() throws Exception {
        // 502 alone is not eligible, so the bank offer fails without showing a dialog.
        String out = host.run("select 502", "do donothing_bankoffer");
        assertTrue(out.contains("[error] 银行报盘失败。") && !out.contains("[show]"), out);
        out = host.run("select 501,502", "do donothing_bankoffer");
        // With 501 and 502 selected, the confirm counts two details: one not enabled and one
        // enabled.
        assertTrue(out.contains("[show] hsas_bankoffersecconfim") && out.contains("totalNum=2, unEnableNum=1, enableNum=1"), out);
        // Invalidating 502 fails before any confirm is shown, because only an exported detail may
        // be invalidated.
        out = host.run("close", "select 502", "do donothing_bankoffer_invalid");
        assertTrue(out.contains("[error] 报盘失效失败") && !out.contains("[confirm]"), out);
        // 503 qualifies, so after the confirm the reason dialog opens; setting largereason and
        // confirming invalidates the offer.
        out = host.run("select 503", "do donothing_bankoffer_invalid", "answer OK", "set largereason 退票", "do donothing_ok");
        assertTrue(out.contains("[show] hsas_bankofferinvareason") && out.contains("[success] 报盘失效成功。"), out);
        // Opening the log from the list is cancelled here, and no form is shown.
        out = host.run("do donothing_openlog");
        assertTrue(out.contains("donothing_openlog cancelled") && !out.contains("[show]"), out);
    }

    @Test
    void cardChangeTakesOnlyFreeDetailsAndRecordsNeedTheQueryPermission() throws Exception {
        // 503 is in a change bill still under approval, so the card change rejects it and opens no
        // change form.
        String out = host.run("select 503", "do modifybankacct");
        assertTrue(out.contains("[error] 选中明细未审批完成") && !out.contains("hsas_acctmodifyf7"), out);
        out = host.run("select 501,503", "do modifybankacct");
        // With 501 and 503 selected, the change form opens with 501 as its only success and one
        // failure.
        assertTrue(out.contains("[show] hsas_acctmodifyf7 (Modal) {successPkIdSet=[501], failedPkIdSet=1}"), out);
        out = host.run("close", "do querybankacctmodified");
        assertTrue(out.contains("[error] 您没有“银行卡变更单-发放明细变更”的“查询”权限。"), out);
        // The change-record query needs a grant on hsas_acctmodifybill; with it, the bill list
        // opens filtered to bill 651 and flagged as coming from the pay details.
        out = host.run("grant hsas_acctmodifybill 47150e89000000ac all", "do querybankacctmodified");
        assertTrue(out.contains("[show] hsas_bceditbilllist (MainNewTabPage) {filterIdSet=[651], isFromPayDetail=1}"), out);
        // Answering Cancel to the regeneration confirm stops before the recreatedetail operation
        // runs.
        out = host.run("close", "do recreatedetail", "answer Cancel");
        assertTrue(out.contains("[confirm] callbackid_resendpaydetail") && !out.contains("op_recreatedetail"), out);
    }
}

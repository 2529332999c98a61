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
        assertTrue(out.contains("[cell] id=501 payamount = ¥12,345.60") && out.contains("[cell] id=503 payamount = ¥0.50")
            && out.contains("[cell] id=504 payamount = $300.00"), out);
        assertTrue(out.contains("salaryfilehis.person.name(fixed)"), out);
    }

    @Test
    void payWritesBackAndReportsTheRowsItRefused() throws Exception {
        String out = host.run("select 501,502", "do payroll");
        assertTrue(out.contains("[saved] hsas_calperson 801") && out.contains("title=共2条数据，完成付款成功1条，失败1条"), out);
        out = host.run("close", "select 504", "do payroll");
        assertTrue(out.contains("[success] 付款成功。"), out);
        out = host.run("do exportlist");
        assertTrue(out.contains("[error] 无“发放明细”的“导出”权限，请联系管理员。") && out.contains("exportlist cancelled"), out);
    }

    @Test
    void linksOpenTheCalcPersonsAndTheChangeBills() throws Exception {
        String out = host.run("link caltask_number 501", "close", "link acctmodifybill_billno 501");
        assertTrue(out.contains("{payrolltaskdataid=310}") && out.contains("[error] 数据已不存在。"), out);
        out = host.run("link acctmodifybill_billno 503");
        assertTrue(out.contains("{defaultIds=[651]}"), out);
    }

    @Test
    void agencyBillsAskBeforeSplittingAndRefuseIneligibleDetails() throws Exception {
        String out = host.run("select 502", "do donothing_createagency");
        assertTrue(out.contains("[error] 生成代发单失败。明细需满足以下所有条件") && !out.contains("[show]"), out);
        out = host.run("select 501,504", "do donothing_createagency");
        assertTrue(out.contains("[show] hsas_agencycurconfirm") && out.contains("包含多种收款币种，并且，不同算发薪管理组织"), out);
        out = host.run("click btnyes");
        assertTrue(out.contains("[operation] donothing_createagency done"), out);
        out = host.run("select 501", "do donothing_viewbill");
        assertTrue(out.contains("[error] 所选发放明细未生成代发单，无对应可查询数据。"), out);
    }

    @Test
    void bankOfferCountsOnlyEligibleDetailsAndInvalidationNeedsAnExportedOne() throws Exception {
        String out = host.run("select 502", "do donothing_bankoffer");
        assertTrue(out.contains("[error] 银行报盘失败。") && !out.contains("[show]"), out);
        out = host.run("select 501,502", "do donothing_bankoffer");
        assertTrue(out.contains("[show] hsas_bankoffersecconfim") && out.contains("totalNum=2, unEnableNum=1, enableNum=1"), out);
        out = host.run("close", "select 502", "do donothing_bankoffer_invalid");
        assertTrue(out.contains("[error] 报盘失效失败") && !out.contains("[confirm]"), out);
        out = host.run("select 503", "do donothing_bankoffer_invalid", "answer OK", "close {\"isOk\":true,\"reason\":\"退票\"}");
        assertTrue(out.contains("[show] hsas_bankofferinvareason") && out.contains("[success] 报盘失效成功。"), out);
        out = host.run("do donothing_openlog");
        assertTrue(out.contains("donothing_openlog cancelled") && !out.contains("[show]"), out);
    }

    @Test
    void cardChangeTakesOnlyFreeDetailsAndRecordsNeedTheQueryPermission() throws Exception {
        String out = host.run("select 503", "do modifybankacct");
        assertTrue(out.contains("[error] 选中明细未审批完成") && !out.contains("hsas_acctmodifyf7"), out);
        out = host.run("select 501,503", "do modifybankacct");
        assertTrue(out.contains("[show] hsas_acctmodifyf7 (Modal) {successPkIdSet=[501], failedPkIdSet=1}"), out);
        out = host.run("close \"successfully\"");
        assertTrue(out.contains("[success] 操作成功。"), out);
        out = host.run("do querybankacctmodified");
        assertTrue(out.contains("[error] 您没有“银行卡变更单-发放明细变更”的“查询”权限。"), out);
        out = host.run("grant hsas_acctmodifybill 47150e89000000ac all", "do querybankacctmodified");
        assertTrue(out.contains("[show] hsas_bceditbilllist (MainNewTabPage) {filterIdSet=[651], isFromPayDetail=1}"), out);
        out = host.run("close", "do recreatedetail", "answer Cancel");
        assertTrue(out.contains("[confirm] callbackid_resendpaydetail") && !out.contains("op_recreatedetail"), out);
    }
}

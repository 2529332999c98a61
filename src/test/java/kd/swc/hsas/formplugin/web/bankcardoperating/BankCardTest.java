/*
 * Drives the bank-card pages through a HostScript session, sending text commands such as open,
 * select, do, answer and grant, and then checking the bracketed event lines that each run returns.
 * data() builds a fresh host before each test and seeds it with two persons, three salary files
 * and three current card versions. The third card is already flagged deleted, so one selection can
 * hold both a live card and a deleted one. shownFilters() reads the filters of whatever list is on
 * top, so it is only meaningful while a list page is the topmost form.
 */
package kd.swc.hsas.formplugin.web.bankcardoperating;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Forms;
import kd.bos.list.ListShowParameter;
import kd.swc.hsas.formplugin.HostScript;

class BankCardTest {
    /**
     * Replaced in data() before each test, and every command string in the tests runs against this
     * instance.
     */
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // The card rows tie employees to salary files: file 31 maps to employee 11, whose card 101
        // belongs to person 1. File 32 maps to employee 12, with cards 102 and 103 of person 2,
        // where 103 has isdelete true. File 33 maps to employee 13, which has no card at all.
        host.run("put hrpi_person [{\"id\":1,\"name\":\"张三\"},{\"id\":2,\"name\":\"李四\"}]",
            "put hsas_salaryfile [{\"id\":31,\"number\":\"SF001\",\"employee\":{\"id\":11}},{\"id\":32,\"number\":\"SF002\",\"employee\":{\"id\":12}},"
                + "{\"id\":33,\"number\":\"SF003\",\"employee\":{\"id\":13}}]",
            "put hrpi_perbankcard [{\"id\":101,\"boid\":101,\"bankcardnum\":\"6222001\",\"person\":{\"id\":1},\"employee\":{\"id\":11},\"iscurrentversion\":true,\"isdelete\":false},"
                + "{\"id\":102,\"boid\":102,\"bankcardnum\":\"6222002\",\"person\":{\"id\":2},\"employee\":{\"id\":12},\"iscurrentversion\":true,\"isdelete\":false},"
                + "{\"id\":103,\"boid\":103,\"bankcardnum\":\"6222003\",\"person\":{\"id\":2},\"employee\":{\"id\":12},\"iscurrentversion\":true,\"isdelete\":true}]");
    }

    /**
     * Casts the top form's show parameter to ListShowParameter, so a call made while a non-list
     * form is on top throws ClassCastException. The result is the QFilter list's toString, which
     * the tests match by substring.
     */
    private String shownFilters() {
        return ((ListShowParameter) Forms.top().getFormShowParameter()).getListFilterParameter().getQFilters().toString();
    }

    @Test
    void salaryFileListImportsAndShowsTheSelectedEmployeesCards() throws Exception {
        host.run("open hsas_bankcardoperating");
        // The import button opens the import page modally and passes the transfer form id and a
        // permission item as parameters. The page is then closed so that the next button acts on
        // the operating page again.
        String out = host.run("do donothing_importbankcard", "close");
        assertTrue(out.contains("[show] hsas_importbankcard (Modal) {BillFormId=hsas_perbankcardtransfer") && out.contains("PermissionItemId=2=R54LBNB728"), out);
        host.run("do donothing_bankcardimportdetails");
        // The import-details list is filtered with a wildcard pattern on the bank-card import key.
        assertTrue(shownFilters().contains("IMPORT-银行卡-%"), shownFilters());
        // After the query right is granted, files 31 and 32 resolve to employees 11 and 12. These
        // become the employee.id filter of the shown card list, which is also limited by
        // iscurrentversion.
        host.run("close", "grant hsas_perbankcardinsf 47150e89000000ac all", "select 31,32");
        out = host.run("do donothing_viewbankcard");
        assertTrue(out.contains("[show] bos_list"), out);
        assertTrue(shownFilters().contains("employee.id in [11, 12]") && shownFilters().contains("iscurrentversion"), shownFilters());
    }

    @Test
    void viewingCardsNeedsTheQueryRightAndSomeCard() throws Exception {
        // With no grant, file 31 gives the missing query-right error and no page opens. After the
        // grant, file 33's employee 13 has no card in the seed data, so only a tip appears.
        host.run("open hsas_bankcardoperating", "select 31");
        String out = host.run("do donothing_viewbankcard");
        assertTrue(out.contains("[error] 您没有“银行卡”的“查询”权限。") && !out.contains("[show]"), out);
        out = host.run("grant hsas_perbankcardinsf 47150e89000000ac all", "select 33", "do donothing_viewbankcard");
        assertTrue(out.contains("[tip] 选中档案所属的计薪人员未维护银行卡") && !out.contains("[show]"), out);
    }

    @Test
    void deletingCardsAndUpdatingPaySettingsOpensTheConfirmThenTheProgress() throws Exception {
        // The grant on the card entity covers both deleting and the later pay-setting update.
        // Nothing is saved until the confirm is answered.
        host.run("grant hrpi_perbankcard 2=R55S=NFOZB all", "open hsas_perbankcardinsf_list", "select 102,103");
        String out = host.run("do donothing_delete");
        assertTrue(out.contains("[confirm] donothing_delete: 删除选中的2条记录后") && !out.contains("[saved]"), out);
        // Yes deletes only card 102, because 103 is already flagged deleted and is excluded.
        // Person 2, who owns the deleted card, is then passed to the pay-setting confirm page.
        out = host.run("answer Yes");
        assertTrue(out.contains("[success] 已删除1条符合条件的银行卡，其余已自动排除。"), out);
        assertTrue(out.contains("[show] hsas_paysettingconfirm (Modal) {isFromBankCard=true, calPersonIdList=[2]}"), out);
        // the update runs by itself over the person's salary files: the bar moves and the result lists the pay settings it saved
        host.run("put hsas_salaryfile {\"id\":32,\"number\":\"SF002\",\"employee\":{\"id\":12,\"person\":{\"id\":2}},\"org\":{\"id\":100},\"payrollregion\":{\"id\":1}}",
            "put hsas_payaccountcfg {\"id\":71,\"useorg\":{\"id\":100},\"country\":{\"id\":1},\"status\":\"C\",\"enable\":\"1\"}",
            "grant hsas_paysetting 47150e89000000ac all");
        // File 32 is rewritten with person 2, org 100 and region 1, and config 71 uses org 100,
        // which gives the update one file to act on. The sleep lets the background run finish
        // before the progress bar is polled, and btn_ok closes the progress page.
        out = host.run("set ismanuallymodify true", "click btnok", "sleep 1", "click exportprogressbar", "click btn_ok");
        assertTrue(out.contains("[show] hsas_paysettingupdateprog (Modal) {personIds=[2], ismanuallymodify=true, customMap="), out);
        assertTrue(out.contains("[progress] exportprogressbar 100%") && out.contains("[text] successnum = 1"), out);
        // The regex captures the id of the saved pay setting and uses the back-reference \1 to
        // require that the result list shows exactly that id.
        assertTrue(out.matches("(?s).*\\[saved\\] hsas_paysetting (\\d+).*\\[list\\] hsas_paysetting: 1 rows where \\[id in \\[\\1\\]\\].*"), out);
    }

    @Test
    void anUpdateGivenUpEarlierDoesNotStopTheNextOne() throws Exception {
        // The cached isCancelUpdatePaySetting flag stands for an update cancelled earlier. The
        // next run must still end with one success and the update-complete label, so the flag must
        // not abort it.
        host.run("grant hrpi_perbankcard 2=R55S=NFOZB all", "open hsas_perbankcardinsf_list", "select 102", "do donothing_delete", "answer Yes",
            "put hsas_salaryfile {\"id\":32,\"number\":\"SF002\",\"employee\":{\"id\":12,\"person\":{\"id\":2}},\"org\":{\"id\":100},\"payrollregion\":{\"id\":1}}",
            "put hsas_payaccountcfg {\"id\":71,\"useorg\":{\"id\":100},\"country\":{\"id\":1},\"status\":\"C\",\"enable\":\"1\"}",
            "cache hsas isCancelUpdatePaySetting true");
        String out = host.run("set ismanuallymodify true", "click btnok", "sleep 1", "click exportprogressbar");
        assertTrue(out.contains("[text] successnum = 1") && out.contains("[text] statelabel = 更新完成"), out);
    }

    @Test
    void deleteOutcomesFollowTheButtonAndTheRights() throws Exception {
        // Cancel saves nothing. Yes deletes card 101, but no grant exists in this test, so the
        // follow-up pay-setting update is refused and no page opens. A third attempt on the now
        // deleted card is rejected with the already-deleted error, even when No is chosen.
        host.run("open hsas_perbankcardinsf_list", "select 101", "do donothing_delete");
        String out = host.run("answer Cancel");
        assertFalse(out.contains("[saved]"), out);
        host.run("do donothing_delete");
        out = host.run("answer Yes");
        assertTrue(out.contains("[success] 删除成功。") && out.contains("[error] 无“银行卡”的“更新发放设置”权限") && !out.contains("[show]"), out);
        host.run("do donothing_delete");
        out = host.run("answer No");
        assertTrue(out.contains("[error] 选中的银行卡已删除，无法再次删除。"), out);
    }

    @Test
    void changingACardChecksTheChangeRightUnlessSelfService() throws Exception {
        // Version 104 shares boid 101 and owns attachment 301, so opening the change page for card
        // 101 must carry attachment 301 along.
        host.run("put hrpi_perbankcard {\"id\":104,\"boid\":101,\"datastatus\":\"0\"}", "put bos_attachment {\"id\":301,\"entity\":\"hrpi_perbankcard\",\"interid\":104}");
        // Opened from a salary file with acctmodifyway 2, the change action needs the change
        // right. This test never grants it, so an error shows and no page opens.
        host.run("open hsas_perbankcardadd_list parententitynumber=hsas_salaryfile acctmodifyway=2", "select 101");
        String out = host.run("do donothing_listchange_noper");
        assertTrue(out.contains("[error] 无“银行卡”的“变更”权限，请联系管理员。") && !out.contains("[show]"), out);
        // Opened from a modify bill with acctmodifyway 1, the same action opens the card-extension
        // page as a non-update without the right.
        host.run("close", "open hsas_perbankcardadd_list parententitynumber=hsas_acctmodifybill acctmodifyway=1", "select 101");
        out = host.run("do donothing_listchange_noper");
        assertTrue(out.contains("[show] hsas_perbankcardext (Modal)") && out.contains("isUpdate=false") && out.contains("attachments=[301]"), out);
        // confirmchange saves the new number onto card 101 itself, and close then dismisses the
        // change page.
        out = host.run("set bankcardnum 6222009", "do confirmchange", "close");
        assertTrue(out.contains("[saved] hrpi_perbankcard 101") && out.contains("[row] id=101 bankcardnum=6222009"), out);
        // the first change page let go of its lock on close: the card opens for change again, not locked
        out = host.run("select 101", "do donothing_listchange_noper");
        // The lock key has the form entity/id/action. The absence of a "bankcardnum = false" event
        // shows that the field stays editable.
        assertTrue(out.contains("[lock] taken hrpi_perbankcard/101/modify") && !out.contains("bankcardnum = false"), out);
    }

    @Test
    void historyListAndCardLink() throws Exception {
        host.run("open hsas_perbankcardinsf_list", "select 101");
        // The history view passes boid 101 with isHis=1 and lists the non-current versions of that
        // boid.
        String out = host.run("do donothing_viewhis");
        assertTrue(out.contains("{option=showhisversion, hisinfolist=hisinfolist, boid=101, isHis=1}"), out);
        assertTrue(shownFilters().contains("boid = 101") && shownFilters().contains("iscurrentversion = false"), shownFilters());
        // The card-number link on the list opens card 101 in view mode.
        out = host.run("close", "link bankcardnum");
        assertTrue(out.contains("[open] hsas_perbankcardinsf (VIEW, id 101)"), out);
    }
}

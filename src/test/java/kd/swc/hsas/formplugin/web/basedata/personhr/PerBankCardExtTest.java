/*
 * Covers the bank card form and list on the HR side: duplicate checks on save, locking and checks
 * for a change, deleting with a confirm, and history. It also covers the person info page that
 * embeds permitted sub-pages and the person's card list. Every test starts from one user, two
 * persons and three card records. Forms opened with run stay open, and the edit lock that one
 * holds affects later opens until close.
 */
package kd.swc.hsas.formplugin.web.basedata.personhr;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class PerBankCardExtTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Person 201 has three cards: 401 is current and not deleted, 402 is current but deleted,
        // and 403 is an older version sharing boid 401. Person 202 has no card.
        host.run("put bos_user [{\"id\":1,\"name\":\"管理员\"}]", "put hrpi_person [{\"id\":201,\"name\":\"张三\"},{\"id\":202,\"name\":\"李四\"}]",
            "put hrpi_perbankcard [{\"id\":401,\"boid\":401,\"bankcardnum\":\"6222001\",\"person\":{\"id\":201},\"iscurrentversion\":true,\"isdelete\":false},"
                + "{\"id\":402,\"boid\":402,\"bankcardnum\":\"6222002\",\"person\":{\"id\":201},\"iscurrentversion\":true,\"isdelete\":true},"
                + "{\"id\":403,\"boid\":401,\"bankcardnum\":\"6222000\",\"person\":{\"id\":201},\"iscurrentversion\":false,\"isdelete\":false}]");
    }

    @Test
    void newCardIsSavedUnlessThePersonAlreadyHasIt() throws Exception {
        host.run("open hsas_perbankcardext employee=301 personid=201");
        String out = host.run("set bankcardnum 6222001", "do save");
        // 6222001 is on a current, undeleted card of person 201, so the save is cancelled.
        assertTrue(out.contains("[error] 银行账号已存在。") && out.contains("save cancelled"), out);
        out = host.run("set bankcardnum 6222002", "do save");
        // 6222002 exists only on a deleted card, which does not block the save.
        assertTrue(out.contains("[saved] hrpi_perbankcard") && !out.contains("[error]"), out);
        host.run("close", "open hsas_perbankcardext employee=301 personid=202");
        // The same number saves for person 202, so the duplicate check is done per person.
        assertTrue(host.run("set bankcardnum 6222001", "do save").contains("[saved] hrpi_perbankcard"));
    }

    @Test
    void changeLocksTheCardAndChecksItIsNotDeleted() throws Exception {
        String out = host.run("open hsas_perbankcardext pk=401 isChange=true isUpdate=true");
        // The isUpdate flag adds the change-and-update toolbar item.
        assertTrue(out.contains("{key=bar_changeupdate, name=变更并更新发放设置, operationKey=changeupdatepaysetting}"), out);
        out = host.run("open hsas_perbankcardext pk=401 isChange=true");
        // The form from the previous open still holds 401's edit lock. A second open disables the
        // number field and names user 1 as the editor.
        assertTrue(out.contains("[enable] bankcardnum = false") && out.contains("[error] 管理员：正在编辑该记录，当前无法进行修改。"), out);
        host.run("close", "close");
        out = host.run("open hsas_perbankcardext pk=401 isChange=true", "do confirmchange");
        // After both forms close, the lock is free, and the confirm fails on the missing modify
        // permission instead.
        assertTrue(out.contains("[error] 无“银行卡”的“修改”权限，请联系管理员。") && !out.contains("管理员：正在编辑"), out);
        host.run("close", "grant hrpi_perbankcard 4715a0df000000ac all", "open hsas_perbankcardext pk=402 isChange=true");
        // With the permission granted, a change on deleted card 402 is refused.
        assertTrue(host.run("do confirmchange").contains("[error] 银行卡已被删除，无法变更。"));
    }

    @Test
    void cardListDeletesTheFocusedCardAfterConfirmAndShowsHistory() throws Exception {
        host.run("open hsas_perbankcardext_list personid=\"201\"", "select 401");
        String out = host.run("do donothing_viewhis");
        // History lists the non-current versions that share the selected card's boid, which gives
        // 403.
        assertTrue(out.contains("[list] hrpi_perbankcard: 1 rows where [boid = 401, iscurrentversion = false]") && out.contains("id=403"), out);
        out = host.run("close", "do donothing_delete");
        // Delete first asks for confirmation, and the operation stays cancelled until an answer
        // comes.
        assertTrue(out.contains("删除选中的1条记录后") && out.contains("donothing_delete cancelled"), out);
        out = host.run("answer Yes");
        // Answering Yes writes card 401 and refreshes the list.
        assertTrue(out.contains("[saved] hrpi_perbankcard 401") && out.contains("refresh done"), out);
    }

    @Test
    void infoPageEmbedsPermittedPagesAndTheCardsOfThePerson() throws Exception {
        host.run("grant hsas_empentrel 47150e89000000ac all", "grant hrpi_perbankcard 47150e89000000ac all",
            "put hsas_empentrel [{\"id\":601,\"employee\":{\"id\":301}}]");
        String out = host.run("open hsas_personhr_show person=201L employee=301L");
        // The card list on the info page filters out deleted and non-current cards by default,
        // which leaves only 401 for person 201.
        assertTrue(out.contains("[visible] panelkey0 = false") && out.contains("[list] hsas_empentrel: 1 rows where [employee.id = 301]")
            && out.contains("[list] hrpi_perbankcard: 1 rows where [person.id = 201, isdelete = '0', iscurrentversion = '1']"), out);
        out = host.run("focus hsas_personhr_show", "set isdelete true");
        // Setting isdelete on the info page drops the isdelete condition, so 401 and 402 both
        // appear.
        assertTrue(out.contains("[list] hrpi_perbankcard: 2 rows where [person.id = 201, iscurrentversion = '1']"), out);
    }

    @Test
    void infoPageLeavesOutTheCardsWithoutTheRightToViewThem() throws Exception {
        String out = host.run("open hsas_personhr_show person=201L employee=301L");
        // Without a view grant on cards, their panel is hidden and no card list is queried.
        assertTrue(out.contains("[visible] flexpanelap1 = false") && !out.contains("[list] hrpi_perbankcard"), out);
    }

    @Test
    void infoSubPageTakesTheEmployeeAndHistoryListHidesItsOperations() throws Exception {
        host.run("grant hsas_pernontsprop 47150e89000000ac all", "put hsas_employee {\"id\":301,\"empnumber\":\"E001\",\"datasource\":\"C\"}");
        String out = host.run("open hsas_personhr_show person=201L employee=301L");
        // The sub-page loads employee 301 from the parameter passed to the info page.
        assertTrue(out.contains("[value] datasource = C") && out.contains("[value] empnumber = E001"), out);
        out = host.run("put hsas_empentrel {\"id\":602,\"employee\":{\"id\":301},\"datastatus\":\"0\"}",
            "open hsas_empentrel_list option=showhisversion", "filters datastatus");
        assertTrue(out.contains("[visible] insertdatabtn = false") && out.contains("[visible] listoperationcolumnap = false")
            && out.contains("[checkbox] gridview false") && out.contains("[filter] common [datastatus=[1]]"), out);
    }
}

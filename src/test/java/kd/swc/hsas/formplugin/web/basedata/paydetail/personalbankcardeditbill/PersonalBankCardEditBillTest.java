/*
 * Drives the bank-card change bill list and form through HostScript commands, using data from
 * PayDetailScriptData.load, and checks the printed output lines. Each test loads its own host, so
 * grants and open forms do not carry from one test to the next. Within a test, each later run call
 * acts on the form that the earlier calls left open.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.personalbankcardeditbill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsas.formplugin.web.basedata.paydetail.PayDetailScriptData;

class PersonalBankCardEditBillTest {
    @Test
    void listShowsOpenHandlersAndTheFlowchartNeedsItsPermissionItem() throws Exception {
        HostScript host = PayDetailScriptData.load();
        String out = host.run("open hsas_perbceditbill_list");
        assertTrue(out.contains("[columns] [person.name(fixed), billno(fixed), person.number(fixed), billstatus, currenthandler]"), out);
        // BC-002's only task is done, so it has no handler
        assertTrue(out.contains("[cell] id=601 currenthandler = 王审批;赵复核") && !out.contains("[cell] id=602"), out);
        out = host.run("link currenthandler 601");
        // With no grant, the link reports the missing flowchart permission and shows nothing. The
        // next call grants the permission item and repeats the same link, so the grant is the only
        // thing that differs between the two runs.
        assertTrue(out.contains("[error] 无“银行卡变更单-员工自助变更”的“查看流程图”权限") && !out.contains("[flowchart]"), out);
        out = host.run("grant hsas_perbceditbill 0K6+MBJ9Z+KL all", "link currenthandler 601");
        assertTrue(out.contains("[flowchart] bill 601"), out);
    }

    @Test
    void theBillNumberLinkOpensTheStoredBillNotACopy() throws Exception {
        HostScript host = PayDetailScriptData.load();
        // The link opens bill 601 in EDIT state and reads its status back, so the B seen here is
        // the stored value.
        String out = host.run("open hsas_perbceditbill_list", "link billno 601", "get billstatus");
        assertTrue(out.contains("[open] hsas_perbceditbill (EDIT, id 601)") && out.contains("[value] billstatus = B"), out);
    }

    @Test
    void billShowsTheCardBeforeAndAfterAndItsFailure() throws Exception {
        HostScript host = PayDetailScriptData.load();
        String out = host.run("open hsas_perbceditbill pk=601");
        // Entry rows are read by index: the account number is read from row 0, and the bank and
        // the multi-value purpose list from row 1.
        assertTrue(out.contains("[value] bankaccount[0] = 6222000011112222") && out.contains("[value] bank[1] = 招商银行(82)"), out);
        assertTrue(out.contains("[value] cardpurposemul[1] = [工资卡(95), 报销卡(96)]") && !out.contains("[error]"), out);
        out = host.run("close", "open hsas_perbceditbill pk=602");
        // Opening bill 602 ends in the card-number check error, and no entryentityshow line is
        // printed.
        assertTrue(out.contains("[error] 银行卡号校验失败") && !out.contains("entryentityshow"), out);
    }
}

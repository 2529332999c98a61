/*
 * Tests the pay-setting edit form. It covers filling rows from the org's pay-account rule, the
 * special rule rows that win when their filter matches the file, the save checks for a missing
 * 'other' row and missing bank cards, and defaults on new rows. Setup seeds currencies, two pay
 * types of different categories, two salary items, a payroll group paying item 21 in currency 1,
 * and file 51 in org 100. It also seeds a current bank card for the file's person and a saved
 * setting 81 with one bank-card row, and grants one right on hsas_paysetting. rule builds the rule
 * command, so each test chooses the rule status and the file number its special row targets.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** A salary file's pay settings (SalaryPaySettingEdit, form hsas_paysetting). */
class SalaryPaySettingEditTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put bd_currency [{\"id\":1,\"name\":\"人民币\"},{\"id\":2,\"name\":\"美元\"}]",
            "put hsbs_paytype [{\"id\":11,\"name\":\"银行卡发放\",\"paycategory\":{\"id\":1010}},{\"id\":12,\"name\":\"现金发放\",\"paycategory\":{\"id\":1030}}]",
            "put hsbs_salaryitem [{\"id\":21,\"name\":\"实发工资\"},{\"id\":22,\"name\":\"年终奖\"}]",
            "put hsas_payrollgrp {\"id\":31,\"currency\":{\"id\":1},\"itementry\":[{\"salaryitem\":{\"id\":21}}]}",
            "put hsas_salaryfile {\"id\":51,\"number\":\"SF101\",\"person\":{\"id\":41},\"org\":{\"id\":100},\"payrollgroup\":{\"id\":31},\"payrollregion\":{\"id\":1}}",
            "put hrpi_perbankcard {\"id\":61,\"person\":{\"id\":41},\"iscurrentversion\":\"1\",\"isdelete\":\"0\",\"sourcevid\":61}",
            "put hsas_paysetting {\"id\":81,\"salaryfile\":{\"id\":51},\"status\":\"C\",\"entryentity\":[{\"salaryitemmark\":\"1\",\"salaryitem\":{\"id\":21},\"paytype\":{\"id\":11},\"paymentway\":\"0\",\"payrate\":100}]}",
            "grant hsas_paysetting 0ZCPQTAXK3F7 all");
    }

    /**
     * Builds a put of rule 71 for org 100 and country 1. Its ordinary rows pay item 21 and item 22
     * by pay type 11 in currency mode 0, and pay 'other' in currency 2 by type 12. Its one special
     * row holds a filter of number in special and pays 'other' in mode 0 by type 12; the tests
     * show mode 0 resolving to the group's currency 1. status becomes the rule's status, and with
     * 'A' the rule is reported as unavailable.
     */
    private String rule(String status, String special) {
        return "put hsas_payaccountcfg {\"id\":71,\"name\":\"规则\",\"useorg\":{\"id\":100},\"country\":{\"id\":1},\"status\":\"" + status + "\",\"enable\":\"1\","
            + "\"opentryentity\":[{\"opsalaryitem\":\"1\",\"opsalaryitemdata\":{\"id\":21},\"oppaycurrency\":\"0\",\"oppaymentway\":\"0\",\"oppayscale\":100,\"oppaytype\":{\"id\":11}},"
            + "{\"opsalaryitem\":\"1\",\"opsalaryitemdata\":{\"id\":22},\"oppaycurrency\":\"0\",\"oppaymentway\":\"0\",\"oppayscale\":100,\"oppaytype\":{\"id\":11}},"
            + "{\"opsalaryitem\":\"other\",\"oppaycurrency\":\"1\",\"oppaycurrencydata\":{\"id\":2},\"oppaymentway\":\"0\",\"oppayscale\":100,\"oppaytype\":{\"id\":12}}],"
            + "\"specialentryentity\":[{\"rulecontent\":\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"number\\\",\\\"compareType\\\":\\\"in\\\",\\\"value\\\":[{\\\"value\\\":\\\"" + special
            + "\\\"}]}]}\",\"subentryentity\":[{\"opsalaryitem\":\"other\",\"oppaycurrency\":\"0\",\"oppaymentway\":\"0\",\"oppayscale\":100,\"oppaytype\":{\"id\":12}}]}]}";
    }

    @Test
    void rowsByRuleAreOfferedAndFilledBack() throws Exception {
        // SF999 matches no file, so only the ordinary rows apply to file 51.
        host.run(rule("C", "SF999"));
        // The redraw item opens the by-rule dialog, with the proposed rows as JSON.
        String out = host.run("open hsas_paysetting pk=81 salaryfileid=\"51\" country=\"1\" org=\"100\"", "item advcontoolbarap1 redraw");
        // the group pays item 21 only: item 22's rule row is left out; the card and the currencies follow the rule
        assertTrue(out.contains("[show] hsas_paysettingbyrule") && out.contains("\"perBankCardId\":61,\"salaryItem\":\"1\",\"salaryItemId\":21")
            && out.contains("\"payCurrencyId\":2,\"payScale\":100,\"payType\":12,\"paymentWay\":\"0\",\"salaryItem\":\"other\""), out);
        assertFalse(out.contains("\"salaryItemId\":22"), out);
        // Confirming fills the rows back, the 'other' row at index 1 taking currency 2, and saves
        // setting 81 with rule 71 linked.
        out = host.run("click btnok", "do save");
        assertTrue(out.contains("[value] payrule = 规则(71)") && out.contains("[value] salaryitemshow[1] = other")
            && out.contains("[value] currency[1] = 美元(2)") && out.contains("[saved] hsas_paysetting 81"), out);
    }

    @Test
    void rowsByRuleDialogShowsTheRowsReadOnly() throws Exception {
        host.run(rule("C", "SF999"));
        // The same run reports the proposed values row by row and a disabled entry grid.
        String out = host.run("open hsas_paysetting pk=81 salaryfileid=\"51\" country=\"1\" org=\"100\"", "item advcontoolbarap1 redraw");
        assertTrue(out.contains("[value] salaryitemshow[0] = 实发工资") && out.contains("[value] paytype[0] = 银行卡发放(11)")
            && out.contains("[value] currency[1] = 美元(2)") && out.contains("[enable] entryentity = false"), out);
    }

    @Test
    void aSpecialRuleMatchingTheFileWinsAndAMissingRuleIsAnError() throws Exception {
        // With the special row targeting SF101, its 'other' row replaces the ordinary one, so the
        // currency becomes 1 instead of 2.
        host.run(rule("C", "SF101"));
        String out = host.run("open hsas_paysetting pk=81 salaryfileid=\"51\" country=\"1\" org=\"100\"", "item advcontoolbarap1 redraw");
        assertTrue(out.contains("\"payCurrencyId\":1,\"payScale\":100,\"payType\":12,\"paymentWay\":\"0\",\"salaryItem\":\"other\""), out);
        // After closing, rule 71 is put again with status A; the redraw then finds no usable rule
        // and reports an error naming SF101, without opening the dialog.
        host.run("close", rule("A", "SF101"));
        out = host.run("item advcontoolbarap1 redraw");
        assertTrue(out.contains("[error] 薪资档案“SF101”所属组织没有可用的发放规则，未更新发放设置。") && !out.contains("[show]"), out);
    }

    @Test
    void aSpecialRuleWhoseRowsAreJoinedByOrTakesAFileMeetingOneRow() throws Exception {
        // Creates file 53 in admin org 运维部 with employee number K201 and an empty setting 83. It
        // then adds a special row to rule 71 through the filter grid: admin org name = 运维部, or
        // (logic 1) employee number in K101 or K102. The row's entry pays item 21 by the new pay
        // type 15.
        host.run(rule("C", "SF999"), "put hsbs_paytype {\"id\":15,\"name\":\"工行代发\",\"paycategory\":{\"id\":1010}}",
            "put hsbs_salaryitem {\"id\":21,\"name\":\"实发工资\",\"enable\":\"1\",\"status\":\"C\",\"country\":{\"id\":1},\"createorg\":{\"id\":100}}",
            "put haos_adminorghr {\"id\":302,\"name\":\"运维部\"}", "put hrpi_employee {\"id\":402,\"empnumber\":\"K201\"}",
            "put hsas_salaryfile {\"id\":53,\"number\":\"SF103\",\"person\":{\"id\":43},\"employee\":{\"id\":402},\"adminorg\":{\"id\":302},\"org\":{\"id\":100},\"payrollgroup\":{\"id\":31}}",
            "put hsas_paysetting {\"id\":83,\"salaryfile\":{\"id\":53},\"status\":\"C\"}", "open hsas_payaccountcfg pk=71", "do add_special",
            "filtergrid filtergridap {\"filterRow\":[{\"fieldName\":\"adminorg.name\",\"compareType\":\"=\",\"value\":[{\"value\":\"运维部\"}]},"
                + "{\"fieldName\":\"employee.empnumber\",\"compareType\":\"in\",\"logic\":\"1\",\"value\":[{\"value\":\"K101\"},{\"value\":\"K102\"}]}]}",
            "do newentry", "set opsalaryitemshow 1 0", "pick 21", "set oppaytype 15 0", "click btnok", "do save", "close");
        // 运维部 with number K201 meets the first row only: "行政组织 = 运维部 或 工号 in K101,K102" takes it
        String out = host.run("open hsas_paysetting pk=83 salaryfileid=\"53\" country=\"1\" org=\"100\"", "item advcontoolbarap1 redraw");
        // Only the new special row uses pay type 15, so finding it shows that the or-joined filter
        // took file 53.
        assertTrue(out.contains("[show] hsas_paysettingbyrule") && out.contains("\"payType\":15,\"salaryItem\":\"1\",\"salaryItemId\":21"), out);
    }

    @Test
    void savingWithoutAnOtherItemAsksAndListsRowsWithoutACard() throws Exception {
        // Setting 81 has no 'other' row, so the save is held back behind a confirmation.
        String out = host.run("open hsas_paysetting pk=81 salaryfileid=\"51\" country=\"1\" org=\"100\"", "do save");
        assertTrue(out.contains("[confirm] call_back_check_data: 发放设置中未对“其他”实发项目进行设置") && out.contains("save cancelled"), out);
        // Answering Yes saves, and row 1 is still listed as having no bank card.
        out = host.run("answer Yes");
        assertTrue(out.contains("[saved] hsas_paysetting 81") && out.contains("第1行：未维护银行卡信息"), out);
    }

    @Test
    void newRowsTakeTheCurrencyAndPayingByAmountAddsAProportionRow() throws Exception {
        // The new row, index 1, takes the group currency 人民币 (1). After row 0 switches to payment
        // way 1, the two payrate reads must give one 100 and one null. Setting row 0 to pay type
        // 12, the category-1030 type, clears the card that was just set.
        String out = host.run("open hsas_paysetting pk=81 salaryfileid=\"51\" country=\"1\" org=\"100\"", "do newentry",
            "row entryentity 0", "set paymentway 1 0", "get payrate 1", "get payrate 0", "set perbankcard 61 0", "row entryentity 0", "set paytype 12 0");
        assertTrue(out.contains("[value] currency[1] = 人民币(1)") && out.contains("entryentity row 1 inserted"), out);
        assertTrue(out.contains("[value] payrate = 100\n") && out.contains("[value] payrate = null"), out);
        assertTrue(out.contains("[value] perbankcard[0] = null"), out);
    }
}

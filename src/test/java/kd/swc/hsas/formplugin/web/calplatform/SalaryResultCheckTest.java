/*
 * Exercises the check cards of the salary chart. Stored data and grants come from the put and
 * grant lines of scripts/calplatform-checkcards.txt, and setup selects payroll group 21 and scene
 * 31. Tests set a period, switch to the check view and read the page-cache entry "data", which
 * maps each check item to per-task counts and person lists. Paging shows five items a page with
 * previous and next buttons, and cards count only persons of tasks whose organisation is
 * permitted.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** The result-check cards of the salary chart on the data of scripts/calplatform-checkcards.txt. */
class SalaryResultCheckTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Only the put and grant lines of the script file are run; its other lines are skipped.
        host.run(Files.readAllLines(Paths.get("scripts/calplatform-checkcards.txt")).stream()
            .filter(l -> l.startsWith("put ") || l.startsWith("grant ")).toArray(String[]::new));
        host.run("open hsas_salarychart", "focus hsas_salarychart", "set payrollgroup 21", "set payrollscene 31");
    }

    @Test
    void cardsShowTheShownItemsFiveAPageWithThePersonsOfEachPermittedTask() throws Exception {
        // Period 43 has tasks, so the first page shows items up to index 5, leaves item 1004 out,
        // and enables the next page because item 1007 remains.
        String out = host.run("set calperiod 43", "click switch", "focus hsas_salarychart", "pagecacheshow data");
        assertTrue(out.contains("[text] checktype = 高阶检核") && out.contains("{itemid=1006, index=5, itemmap={1001=实发为负, 1002=应发工资超过上月应...,")
            && !out.contains("1004") && out.contains("[enable] checknextpage = true"), out);
        // each card shows its item and the persons its check found in the permitted tasks
        assertTrue(out.contains("[text] itemname = 实发为负\n  [text] itemcount = 4") && out.contains("[text] itemname = 银行卡缺失\n  [text] itemcount = 0"), out);
        // persons of one task's checks counted once; the task of an org without permission and other periods left out
        assertTrue(out.contains("data = {1001:[{\"count\":3,\"itemName\":\"实发为负\",\"personList\":[7001,7002,7003],\"taskid\":61},"
            + "{\"count\":1,\"itemName\":\"实发为负\",\"personList\":[7004],\"taskid\":62}],1002:[{\"count\":1,") && out.contains("1007:[]}"), out);
        // The second page starts at item 1007 with index 1; slot item_2 is hidden because no
        // second item is left.
        out = host.run("click checknextpage");
        assertTrue(out.contains("{itemid=1007, index=1,") && out.contains("[visible] item_2 = false") && out.contains("[enable] checkprepage = true"), out);
        // Going back restores item 1001 at index 1, and the next page is enabled again.
        out = host.run("focus hsas_salarychart", "click checkprepage");
        assertTrue(out.contains("{itemid=1001, index=1,") && out.contains("[enable] checknextpage = true"), out);
    }

    @Test
    void withoutAPermittedAdminOrgNoPersonIsCounted() throws Exception {
        // A fresh interpreter replaces the setup one so that, of the grants, only the payroll-task
        // lines run; with no admin-org grant every item's person list is empty.
        host = new HostScript();
        host.run(Files.readAllLines(Paths.get("scripts/calplatform-checkcards.txt")).stream()
            .filter(l -> l.startsWith("put ") || l.startsWith("grant hsas_calpayrolltask ")).toArray(String[]::new));
        String out = host.run("open hsas_salarychart", "focus hsas_salarychart", "set payrollgroup 21", "set payrollscene 31", "set calperiod 43",
            "click switch", "focus hsas_salarychart", "pagecacheshow data");
        assertTrue(out.contains("data = {1001:[],1002:[],") && !out.contains("[text] itemcount = 4"), out);
    }

    @Test
    void noPeriodOrNoTaskShowsNoCard() throws Exception {
        // Before a period is set, switching shows the check type but opens no card.
        String out = host.run("click switch");
        assertTrue(out.contains("[text] checktype = 高阶检核") && !out.contains("hsas_singlecheckcard"), out);
        // Period 41 yields no card: the fifth slot is hidden and the next page disabled.
        out = host.run("set calperiod 41", "click switch");
        assertTrue(out.contains("[visible] item_5 = false") && out.contains("[enable] checknextpage = false") && !out.contains("hsas_singlecheckcard"), out);
        // A new interpreter with no stored data gives no card even for period 43, since no task
        // exists.
        host = new HostScript();
        out = host.run("open hsas_salarychart", "focus hsas_salarychart", "set payrollgroup 21", "set payrollscene 31", "set calperiod 43", "click switch");
        assertFalse(out.contains("hsas_singlecheckcard"), out);
    }
}

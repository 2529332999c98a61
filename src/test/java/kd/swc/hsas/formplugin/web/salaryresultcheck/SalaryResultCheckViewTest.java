/*
 * Tests the salary result check page for calculation task 900. The data is loaded from a script
 * file before each test. The page lists check items with counts of flagged persons and can mark,
 * or cancel the marks of, an item's persons. It can also stop prompting an item and pass flagged
 * person ids to the calculation page through the count link or the point-out dialog. Assertions
 * read host output and the stored mark and not-prompt records.
 */
package kd.swc.hsas.formplugin.web.salaryresultcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.swc.hsas.formplugin.HostScript;

class SalaryResultCheckViewTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // the task's persons, check scheme, check record, index stats and flagged persons of scripts/salaryresultcheck.txt
        for (String line : Files.readAllLines(Paths.get("scripts/salaryresultcheck.txt"))) {
            // Only "put" lines run, so the script's other commands are not run by setup.
            if (line.startsWith("put ")) {
                host.run(line);
            }
        }
        host.run("open hsas_salarydtmark");
    }

    @Test
    void findingsAreListedInSchemeOrderAndAnItemIsMarked() throws Exception {
        // Rows 0 to 2 hold the items with counts 1, 2 and 0.
        String out = host.run("open hsas_salaryresultchek calTaskId=900L");
        assertTrue(out.contains("basicitemname[0] = 岗位津贴") && out.contains("basiccalpersonnum[0] = 1")
            && out.contains("basicitemname[1] = 基本工资") && out.contains("basiccalpersonnum[1] = 2")
            && out.contains("basicitemname[2] = 绩效奖金") && out.contains("basiccalpersonnum[2] = 0"), out);
        // Marking row 1 saves one mark for its two persons, with a reason made from the item name
        // and the check text.
        out = host.run("row basicentryentity 1", "do basicallmark");
        assertTrue(out.contains("[success] 标记成功。"), out);
        assertEquals("基本工资数值大于10000", Store.query("hsas_salarydtmark", null, null).get(0).getString("markreason"));
        assertEquals(2, Store.query("hsas_salarydtmark", null, null).get(0).getDynamicObjectCollection("calpersonentry").size());
    }

    @Test
    void cancelDeletesTheMarksAndAnItemWithoutFlaggedPersonsMarksNothing() throws Exception {
        host.run("open hsas_salaryresultchek calTaskId=900L", "row basicentryentity 0", "do basicallmark");
        // Cancelling deletes both the check mark record and its detail mark.
        String out = host.run("do basiccancelmark");
        assertTrue(out.contains("[deleted] hsas_salarycheckmark") && out.contains("[deleted] hsas_salarydtmark")
            && out.contains("[success] 取消成功。"), out);
        // Row 2 flags no person, so marking saves nothing and shows no success.
        out = host.run("row basicentryentity 2", "do basicallmark");
        assertTrue(!out.contains("[saved]") && !out.contains("[success]"), out);
    }

    @Test
    void cancellingOneItemsMarkLeavesAnotherItemsMarks() throws Exception {
        // Row 1 and row 0 are both marked, then the cancel on current row 0 leaves only row 1's
        // mark.
        host.run("open hsas_salaryresultchek calTaskId=900L", "row basicentryentity 1", "do basicallmark",
            "row basicentryentity 0", "do basicallmark", "do basiccancelmark");
        assertEquals(1, Store.query("hsas_salarydtmark", null, null).size());
        assertEquals("基本工资数值大于10000", Store.query("hsas_salarydtmark", null, null).get(0).getString("markreason"));
    }

    @Test
    void anItemNotToPromptIsLeftOutNextTime() throws Exception {
        // Prompting twice still stores one record, and on reopening the item is gone, so row 0
        // shows the former row 1.
        host.run("open hsas_salaryresultchek calTaskId=900L", "row basicentryentity 0", "do basicprompt", "do basicprompt", "close");
        assertEquals(1, Store.query("hsas_salarychecknotprompt", null, null).size());
        String out = host.run("open hsas_salaryresultchek calTaskId=900L");
        assertTrue(!out.contains("岗位津贴") && out.contains("basicitemname[0] = 基本工资"), out);
    }

    @Test
    void flaggedPersonsGoToTheCalculationPageFromTheCountOrThePointOut() throws Exception {
        String out = host.run("open hsas_salaryresultchek calTaskId=900L", "link basicentryentity basiccalpersonnum 1");
        assertTrue(out.endsWith("[close] hsas_salaryresultchek"), out);
        // The ids can come in either order here, so both orders are accepted.
        String cached = Forms.top().getPageCache().get(Forms.top().getPageId() + "_cacheCalPersonIds");
        assertTrue("[1001, 1002]".equals(cached) || "[1002, 1001]".equals(cached), cached);
        // The point-out dialog lists the item's flagged persons; confirming with no selection only
        // shows a tip.
        out = host.run("open hsas_salaryresultchek calTaskId=900L", "row basicentryentity 1", "do viewbasicpointout",
            "noselect entryentity", "click btnok");
        assertTrue(out.contains("name[1] = 李四") && out.contains("checkindex[1] = 数值大于10000")
            && out.endsWith("[tip] 请选择要查看的人员。"), out);
        // Selecting both rows closes the page and caches the ids in list order.
        out = host.run("selectrows entryentity 0,1", "click btnok");
        assertTrue(out.endsWith("[close] hsas_salaryresultchek"), out);
        assertEquals("[1001, 1002]", Forms.top().getPageCache().get(Forms.top().getPageId() + "_cacheCalPersonIds"));
    }
}

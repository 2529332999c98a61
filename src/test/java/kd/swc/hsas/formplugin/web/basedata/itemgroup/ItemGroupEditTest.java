/*
 * Drives the item-group edit form through a HostScript runner and checks the text each run call
 * returns. Before every test the runner replays only the put and grant lines of
 * scripts/itemgroup.txt, opens group 300 and picks items 21 and 22 with the addsl toolbar item.
 * The tests cover the confirm that asks how to add the picked items, declining that confirm, and
 * the country check on save.
 */
package kd.swc.hsas.formplugin.web.basedata.itemgroup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class ItemGroupEditTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Only lines that start with put or grant are kept, so any open or other command in the
        // script file is skipped and the form state comes only from the open and pick commands
        // that follow.
        host.run(Files.lines(Paths.get("scripts/itemgroup.txt")).filter(l -> l.startsWith("put ") || l.startsWith("grant "))
            .toArray(String[]::new));
        host.run("open hsas_itemgroup pk=300", "item advcontoolbarap addsl", "pick 21,22");
    }

    @Test
    void pickedItemExcludedUnderATypeAsksHowToAddAndAddsTheOthers() throws Exception {
        // Clicking yes before choosevalue is set gives the add-mode error, so a choice must be set
        // before the confirm is accepted.
        String out = host.run("click btnyes");
        assertTrue(out.contains("[error] 请选择薪酬项目的添加方式。"), out);
        // With choosevalue 2, item 21 is added as row 0 and item 22 is left out.
        out = host.run("set choosevalue 2", "click btnyes", "get salaryitem 1");
        assertTrue(out.contains("salaryitem[0] = 基本工资(21)") && !out.contains("岗位津贴(22)"), out);
    }

    @Test
    void nothingIsAddedWhenTheUserDeclines() throws Exception {
        String out = host.run("set choosevalue 3", "click btnyes");
        assertTrue(out.contains("[close] hsas_itemgroupconfirm") && !out.contains("slitementry row"), out);
    }

    @Test
    void oneCountryAreaNeedsItsCountryAndChangingTheAreaClearsTheEntries() throws Exception {
        // The add confirm is closed first so that the set and save commands act on the item-group
        // form itself.
        host.run("close");
        String out = host.run("set areatype 2", "do save");
        assertTrue(out.contains("[entry] slitemtypeentry cleared") && out.contains("[tip] 请先维护国家/地区。"), out);
        assertFalse(out.contains("[saved]"), out);
        out = host.run("set country 1", "do save");
        assertTrue(out.contains("[saved] hsas_itemgroup 300"), out);
    }
}

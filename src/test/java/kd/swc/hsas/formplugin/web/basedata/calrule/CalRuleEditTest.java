/*
 * Drives the calculation rule editor through HostScript, loading data from the put lines of
 * scripts/calrule.txt and opening hsas_calrule before each test. Most tests set org 100, country 1
 * and a start date, then pick items from 21, 22 and 23, which become entry rows in that order.
 * Later row indexes depend on that order. Deleting runs through a confirm page that counts the
 * rows a formula or a calculation step still needs.
 */
package kd.swc.hsas.formplugin.web.basedata.calrule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class CalRuleEditTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run(Files.lines(Paths.get("scripts/calrule.txt")).filter(l -> l.startsWith("put ")).toArray(String[]::new));
        host.run("open hsas_calrule");
    }

    @Test
    void itemsNeedACountryAndGetTheirDataSourceAndFormula() throws Exception {
        // Adding items fails until a country is chosen. With one set, item 21 brings the tax
        // switch and formula 31.
        String out = host.run("item advcontoolbarap additem");
        assertTrue(out.contains("[error] 请先选择国家/地区后"), out);
        out = host.run("set createorg 100", "set country 1", "set bsed 2025-01-01", "item advcontoolbarap additem", "pick 21,23");
        assertTrue(out.contains("opentaxcal = 1") && out.contains("formula[0] = 基本工资公式(31)"), out);
        // Row 1 holds item 23. Marking it as a payout item is refused with the amount-only error
        // and reset to 0.
        out = host.run("set ispayoutitem 1 1");
        assertTrue(out.contains("[error] 只可将数据类型为“金额”的薪酬项目设置为“实发项目”。") && out.contains("ispayoutitem[1] = 0"), out);
    }

    @Test
    void saveOffersToAddTheItemsAFormulaDependsOn() throws Exception {
        host.run("set createorg 100", "set country 1", "set bsed 2025-01-01", "item advcontoolbarap additem", "pick 21");
        // Item 21's formula depends on item 22, which is not yet in the rule, so save stops at a
        // confirm. Yes adds 22 as row 1 with data source 6, and the next save succeeds.
        String out = host.run("do save");
        assertTrue(out.contains("[confirm] checkAndConfirmItemDependon: 计算公式中使用的薪酬项目未全部添加") && !out.contains("[saved]"), out);
        out = host.run("answer Yes", "do save");
        assertTrue(out.contains("salaryitem[1] = 社保扣款(22)") && out.contains("datasource[1] = 6") && out.contains("[saved] hsas_calrule"), out);
    }

    @Test
    void deletedRowsThatFormulasOrAStepNeedGoOnlyWhenTheConfirmPageSaysSo() throws Exception {
        // Row 1 is needed by a formula and row 2 is set in step 51, so selecting both gives one
        // warning of each kind. OK with neither box ticked deletes nothing, while ticking both
        // lets both rows go.
        host.run("set createorg 100", "set country 1", "set bsed 2025-01-01", "item advcontoolbarap additem", "pick 21,22,23",
            "set calitemgroup 51 2", "selectrows calruleitementry 1,2");
        String out = host.run("item advcontoolbarap deleteentry", "click btnok");
        assertTrue(out.contains("formulaWarningNum=1, groupWarningNum=1") && out.contains("rows [] deleted"), out);
        out = host.run("selectrows calruleitementry 1,2", "item advcontoolbarap deleteentry", "set isformuladependsitem true",
            "set iscalitemgroupsitem true", "click btnok");
        assertTrue(out.contains("[entry] calruleitementry rows [1, 2] deleted"), out);
    }

    @Test
    void aGridDeleteOfSeveralRowsDeletesThemAllOnConfirm() throws Exception {
        host.run("set createorg 100", "set country 1", "set bsed 2025-01-01", "item advcontoolbarap additem", "pick 21,22,23",
            "selectrows calruleitementry 0,2");
        // A plain deleteentry on rows 0 and 2 counts 2 and deletes both on OK.
        String out = host.run("do deleteentry", "click btnok");
        assertTrue(out.contains("totalCount=2") && out.contains("[entry] calruleitementry rows [0, 2] deleted"), out);
    }

    @Test
    void deleteConfirmPageShowsTheCountsItIsHanded() throws Exception {
        host.run("set createorg 100", "set country 1", "set bsed 2025-01-01", "item advcontoolbarap additem", "pick 21,22,23",
            "set calitemgroup 51 2", "selectrows calruleitementry 0,1,2");
        // Of rows 0 to 2, one is free, one is used by a formula and one is in step 51, and the
        // page's labels show these counts.
        String out = host.run("item advcontoolbarap deleteentry");
        assertTrue(out.contains("labtotal = 您已选择3个薪酬项目删除") && out.contains("labsuccess = 1个薪酬项目可直接删除")
            && out.contains("labformula = 1个薪酬项目被其他") && out.contains("labgroup = 1个薪酬项目已在计算步骤中"), out);
    }

    @Test
    void taxSwitchRebuildsRowsAndAreaChangeCanBeUndone() throws Exception {
        host.run("set createorg 100", "set country 1", "set bsed 2025-01-01", "item advcontoolbarap additem", "pick 21,22");
        // Turning the tax switch off clears and rebuilds the rows, with item 22 again at row 1.
        // Data source 8 is allowed only for social insurance deduction items. No on the area
        // change keeps areatype 2 and leaves the rows in place.
        String out = host.run("set opentaxcal 0", "answer Yes");
        assertTrue(out.contains("[entry] calruleitementry cleared") && out.contains("salaryitem[1] = 社保扣款(22)"), out);
        out = host.run("set datasource 8 0");
        assertTrue(out.contains("仅薪酬项目类别为“社会保险扣减”的薪酬项目"), out);
        out = host.run("set areatype 1", "answer No", "get areatype");
        assertTrue(out.contains("[confirm] areaType:") && out.endsWith("areatype = 2"), out);
        assertFalse(out.contains("calruleitementry cleared"), out);
    }

    @Test
    void aStepMovesToTheRowEnteredInTheOrderDialog() throws Exception {
        host.run("set createorg 100", "set country 1", "set bsed 2025-01-01", "item advcontoolbarap additem", "pick 21,22,23");
        // Moving row 2 to row number 1 puts item 23 at index 0, so the dialog counts rows from 1.
        String out = host.run("selectrows calruleitementry 2", "item advcontoolbarap move", "set rownumber 1", "click btnok", "get salaryitem 0");
        assertTrue(out.contains("[close] hsas_calorderadjustment returns {rownumber=1, clickStatus=ok}") && out.endsWith("salaryitem = 备注(23)"), out);
    }

    @Test
    void copyDropsDisabledItemsThenSavesAsDraftAndHistoryWarnsOfScenes() throws Exception {
        // Copying rule 41 drops its disabled row 1, reports it and saves as a draft. The history
        // page of boid 41 warns that scenes use the rule, while viewing version 43 of boid 42 does
        // not.
        host.run(Files.lines(Paths.get("scripts/calrule-copy.txt")).filter(l -> l.startsWith("put ")).toArray(String[]::new));
        String out = host.run("copy hsas_calrule 41");
        assertTrue(out.contains("rows [1] deleted") && out.contains("failList=[旧津贴：已被禁用，已从当前计算规则中移出。]"), out);
        out = host.run("close", "get salaryitem 1", "set number CR02", "do saveasdraft");
        assertTrue(out.contains("salaryitem = 社保扣款(22)") && out.contains("isdraft = true") && out.contains("[saved] hsas_calrule"), out);
        String warn = "[tip] 计算规则已被薪资核算场景引用";
        assertTrue(host.run("open hsas_calrule pk=41 his_action=open_data_page boid=41L").contains(warn));
        assertFalse(host.run("open hsas_calrule pk=43 status=VIEW option=showhisversion boid=42L").contains(warn));
    }
}

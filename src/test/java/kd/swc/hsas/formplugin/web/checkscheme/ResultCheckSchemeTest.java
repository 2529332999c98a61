/*
 * Tests the result check scheme form. Setup stores two countries, payroll group 1 in the first,
 * three salary items (one in the second country) and two business items (one an attendance item),
 * then opens a scheme and names it. Items are picked from a tree built for the group's country,
 * added to a selection dialog and returned to the scheme. Tests cover saving with thresholds, the
 * tree's content, leaf-only adding and moving rows, the item and number checks, and the rules on a
 * disabled scheme and unsaved changes.
 */
package kd.swc.hsas.formplugin.web.checkscheme;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class ResultCheckSchemeTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Item 103 belongs to the second country and item 202 is an attendance item; the tree must
        // show neither.
        host.run("put bd_country [{\"id\":1,\"name\":\"中国\"},{\"id\":2,\"name\":\"新加坡\"}]",
            "put hsas_payrollgrp {\"id\":1,\"name\":\"总部核算组\",\"country\":{\"id\":1}}",
            "put hsbs_salaryitem [{\"id\":101,\"number\":\"SI001\",\"name\":\"基本工资\",\"uniquecode\":\"SI_101\",\"enable\":\"1\",\"country\":{\"id\":1},\"salaryitemtype\":{\"id\":11,\"number\":\"YF\",\"name\":\"应发项目\"}},"
                + "{\"id\":102,\"number\":\"SI002\",\"name\":\"绩效工资\",\"uniquecode\":\"SI_102\",\"enable\":\"1\",\"country\":{\"id\":1},\"salaryitemtype\":{\"id\":11,\"number\":\"YF\",\"name\":\"应发项目\"}},"
                + "{\"id\":103,\"number\":\"SI009\",\"name\":\"新加坡津贴\",\"uniquecode\":\"SI_103\",\"enable\":\"1\",\"country\":{\"id\":2},\"salaryitemtype\":{\"id\":11,\"number\":\"YF\",\"name\":\"应发项目\"}}]",
            "put hsbs_bizitem [{\"id\":201,\"number\":\"BS001\",\"name\":\"出差补助\",\"uniquecode\":\"BS_201\",\"enable\":\"1\",\"country\":{\"id\":1},\"bizitemcategory\":{\"id\":21,\"number\":\"BT1\",\"name\":\"补助类\"}},"
                + "{\"id\":202,\"number\":\"BS002\",\"name\":\"加班时长\",\"uniquecode\":\"BS_202\",\"enable\":\"1\",\"country\":{\"id\":1},\"isattbizitem\":true,\"bizitemcategory\":{\"id\":22,\"number\":\"BT2\",\"name\":\"考勤类\"}}]",
            "open hsas_resultcheckscheme", "focus hsas_resultcheckscheme", "set name 月度检测");
    }

    /**
     * The first add opens the picker dialog and the second, after checking the given comma-joined
     * node keys, adds the checked nodes to the dialog's rows.
     */
    private String pickItems(String nodes) throws Exception {
        return host.run("set payrollgroup 1", "do donothing_additem", "check treeviewap " + nodes, "do donothing_additem");
    }

    @Test
    void schemeIsSavedWithTheChosenItemsAndTheirThresholds() throws Exception {
        pickItems("SI_101,BS_201");
        // The dialog's save returns the rows to the scheme; the threshold is then set on row 0 of
        // the check-item entry.
        host.run("click btnsave", "focus hsas_checkitementry", "set valuebigger 20000 0", "focus hsas_resultcheckscheme");
        // Row 1 holds the business item, so its type reads BS.
        String out = host.run("do save", "get itemtype 1", "get valuebigger 0");
        assertTrue(out.contains("[saved] hsas_resultcheckscheme") && out.contains("itemname[1] = 出差补助"), out);
        assertTrue(out.contains("itemtype = BS") && out.contains("valuebigger = 20000"), out);
    }

    @Test
    void itemTreeHoldsTheGroupsCountryItemsAndOnlyLeavesAreAdded() throws Exception {
        // Checking two group nodes along with leaf SI_101 adds only the leaf row, and no row 1 is
        // added.
        String out = pickItems("SI_101,YF_@_SL,SL");
        assertTrue(out.contains("[tree]     SI_102 绩效工资") && out.contains("[tree]     BS_201 出差补助"), out);
        assertFalse(out.contains("新加坡津贴") || out.contains("加班时长"), out);
        assertTrue(out.contains("itemname[0] = 基本工资") && !out.contains("row 1 added"), out);
        // Adding SI_101 again with SI_102 adds only row 1, since SI_101 is already there; after
        // searching, moving to row 1 puts the performance item first.
        out = host.run("check treeviewap SI_101,SI_102", "do donothing_additem", "find columnsearchap 绩效", "do donothing_moveto",
            "set rownumber 1", "click btnok", "get itemname 0");
        assertTrue(out.contains("itemselectentry row 1 added") && !out.contains("row 2 added"), out);
        assertTrue(out.contains("[value] itemname = 绩效工资"), out);
    }

    @Test
    void itemsNeedAGroupAndTheDialogNeedsRows() throws Exception {
        // Without a group the add action only tips.
        assertTrue(host.run("do donothing_additem").contains("[tip] 请先选择薪资核算组再进行操作。"));
        pickItems("SL");
        // Adding with nothing checked asks for a selection, moving two rows at once is refused and
        // cancelled, and saving an empty dialog asks for items.
        String out = host.run("check treeviewap", "do donothing_additem", "selectrows itemselectentry 0,1", "do donothing_moveto", "click btnsave");
        assertTrue(out.contains("[tip] 请先选中数据。") && out.contains("[tip] 请先添加项目。"), out);
        assertTrue(out.contains("[tip] 只能选择一条记录。") && out.contains("donothing_moveto cancelled"), out);
    }

    @Test
    void thresholdsMustBeNumbers() throws Exception {
        pickItems("SI_101");
        // The value 1.5x is not a number, so the save is refused and cancelled.
        host.run("click btnsave", "focus hsas_checkitementry", "set valueless 1.5x 0", "focus hsas_resultcheckscheme");
        String out = host.run("do save");
        assertTrue(out.contains("[error] 指标内容只能为“数值”类型。") && out.contains("save cancelled"), out);
    }

    @Test
    void disabledSchemeIsNotModifiedAndUnsavedChangesAreConfirmed() throws Exception {
        pickItems("SI_101,SI_102");
        // After save and disable, a modify is refused and cancelled.
        host.run("click btnsave", "focus hsas_resultcheckscheme", "do save", "do disable");
        String out = host.run("do modify");
        assertTrue(out.contains("[tip] 禁用状态下不允许修改。") && out.contains("modify cancelled"), out);
        // Enabling, reopening the last saved scheme and moving row 1 up leaves an unsaved change.
        host.run("do enable", "open hsas_resultcheckscheme pk=last", "focus hsas_resultcheckscheme", "do modify",
            "selectrows entryentity 1", "do donothing_moveup");
        // Moving to the next record with unsaved changes asks through the scheme's callback; Yes
        // lets it go on.
        out = host.run("focus hsas_resultcheckscheme", "do next");
        assertTrue(out.contains("[confirm] resultCheckSchemeCallBack") && out.contains("next cancelled"), out);
        assertTrue(host.run("answer Yes").contains("[operation] next done"));
    }
}

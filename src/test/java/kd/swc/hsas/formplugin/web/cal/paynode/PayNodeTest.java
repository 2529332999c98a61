/*
 * Tests hsas_paynode, which links business item groups to a time-window template version and its
 * nodes. data() stores the records and opens the list, then the form with its name and
 * organisation set. The records are: an organisation; template 31 with versions 311 (from
 * 2025-01-01) and 312 (from 2025-07-01); template 32; nodes 41 and 43 under those versions; item
 * groups 51 to 54; and constraint 61, which covers item 54 and has all items on. The tests cover
 * picking items, saving, deleting rows, switching template and the all-items switch, checking tips
 * and confirms along the way.
 */
package kd.swc.hsas.formplugin.web.cal.paynode;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class PayNodeTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put bos_org {\"id\":100,\"name\":\"总公司\"}",
            "put hsas_paynodegrp [{\"id\":31,\"boid\":31,\"name\":\"半月窗口\",\"iscurrentversion\":\"1\",\"datastatus\":\"1\"},"
                + "{\"id\":311,\"boid\":31,\"name\":\"半月窗口V1\",\"iscurrentversion\":\"0\",\"datastatus\":\"1\",\"bsed\":\"2025-01-01\",\"calperiodtype\":{\"id\":11}},"
                + "{\"id\":312,\"boid\":31,\"name\":\"半月窗口V2\",\"iscurrentversion\":\"0\",\"datastatus\":\"1\",\"bsed\":\"2025-07-01\",\"calperiodtype\":{\"id\":11}},"
                + "{\"id\":32,\"boid\":32,\"name\":\"周窗口\",\"iscurrentversion\":\"1\",\"datastatus\":\"1\",\"calperiodtype\":{\"id\":11}}]",
            "put hsas_paynodegrpenthis [{\"id\":41,\"vid\":311,\"name\":\"提报\"},{\"id\":43,\"vid\":312,\"name\":\"提报2\"}]",
            "put hsbs_bizitemgroup [{\"id\":51,\"name\":\"考勤数据\",\"enable\":\"1\",\"status\":\"C\",\"createorg\":{\"id\":100},\"calperiodtype\":{\"id\":11}},"
                + "{\"id\":52,\"name\":\"绩效数据\",\"enable\":\"1\",\"status\":\"C\",\"createorg\":{\"id\":100},\"calperiodtype\":{\"id\":11}},"
                + "{\"id\":53,\"name\":\"周数据\",\"enable\":\"1\",\"status\":\"C\",\"createorg\":{\"id\":100},\"calperiodtype\":{\"id\":12}},"
                + "{\"id\":54,\"name\":\"已用数据\",\"enable\":\"1\",\"status\":\"C\",\"createorg\":{\"id\":100},\"calperiodtype\":{\"id\":11}}]",
            "put hsas_paynode {\"id\":61,\"name\":\"全项目约束\",\"bizallcfg\":true,\"enable\":\"1\",\"createorg\":{\"id\":100},\"entryentity\":[{\"bizitem\":{\"id\":54}}]}",
            "open hsas_paynode_list", "open hsas_paynode", "set name 考勤时间窗口", "set createorg 100");
    }

    @Test
    void itemsArePickedForTheFirstVersionAndTheSaveClosesTheForm() throws Exception {
        // Choosing template 31 sets version 311, the earlier one, so the node F7 offers only its
        // node 41 and not version 312's node 43.
        String out = host.run("set paynodegrp 31", "f7 paynodegrpent", "do donothing_additem");
        assertTrue(out.contains("[value] paynodegrphis = 半月窗口V1(311)") && out.contains("[f7 row] 提报(41)") && !out.contains("提报2"), out);
        // Only 51 and 52 are offered. 53 has a different period type (12 instead of 11), and 54 is
        // already used by constraint 61.
        assertTrue(out.contains("[row] id=51") && out.contains("[row] id=52") && !out.contains("周数据") && !out.contains("已用数据"), out);
        out = host.run("pick 51,52", "do save");
        assertTrue(out.contains("[value] bizitem[1] = 绩效数据(52)"), out);
        // The save is blocked while 61 is enabled with all business items on.
        assertTrue(out.contains("[tip] “全项目约束”中已存在启用了全部业务项目的约束设置，请先禁用后再添加。"), out);
        // Disabling 61 lets the same save pass, and the form closes after success.
        out = host.run("put hsas_paynode {\"id\":61,\"name\":\"全项目约束\",\"bizallcfg\":true,\"enable\":\"0\",\"createorg\":{\"id\":100}}", "do save");
        assertTrue(out.contains("[saved] hsas_paynode") && out.contains("[success] 保存成功。") && out.contains("[close] hsas_paynode"), out);
    }

    @Test
    void itemsNeedTheOrgAndTheVersionFirst() throws Exception {
        // Each step shows its own tip: a cleared organisation, no template, and a new row without
        // a version. No picker opens in any of them.
        String out = host.run("set createorg null", "do donothing_additem", "set createorg 100", "do donothing_additem", "do newentry");
        assertTrue(out.contains("[tip] 请先维护算发薪管理组织。") && out.contains("[tip] 请先选择时间窗口模板。")
            && out.contains("[tip] 请先选择“时间窗口模板版本”。"), out);
        assertFalse(out.contains("[show]"), out);
    }

    @Test
    void reopenedPickerKeepsTicksAndDropsUnticked() throws Exception {
        // 61 is stored with all items off and no rows, which frees item 54 for picking.
        host.run("put hsas_paynode {\"id\":61,\"name\":\"全项目约束\",\"bizallcfg\":false,\"enable\":\"1\",\"createorg\":{\"id\":100}}",
            "set paynodegrp 31", "do donothing_additem", "pick 51,52");
        // The reopened picker pre-ticks 51 and 52. Picking 52 and 54 deletes 51's row 0 and
        // appends 54 as the new row 1.
        String out = host.run("do donothing_additem", "pick 52,54");
        assertTrue(out.contains("selectedRows=[51, 52]") && out.contains("rows [0] deleted") && out.contains("bizitem[1] = 已用数据(54)"), out);
        // Cancel on the delete confirm keeps the row. The second try, answered Yes, removes it,
        // leaving 54 at row 0.
        out = host.run("selectrows entryentity 0", "do deleteentry", "answer Cancel", "selectrows entryentity 0", "do deleteentry", "answer Yes", "get bizitem 0");
        assertTrue(out.contains("[confirm] deleteentry") && out.contains("[value] bizitem = 已用数据(54)"), out);
    }

    @Test
    void switchingTheTemplateAsksFirstAndAllItemsHidesTheRows() throws Exception {
        host.run("set paynodegrp 31", "do donothing_additem", "pick 51");
        // Changing template with rows present asks first; Yes sets 32 and clears the entry.
        String out = host.run("f7 paynodegrp", "answer Yes", "pick 32");
        assertTrue(out.contains("[confirm] paynodegrp: 切换后，将清空已添加的业务数据模板。是否切换？"), out);
        assertTrue(out.contains("[value] paynodegrp = 周窗口(32)") && out.contains("[entry] entryentity cleared"), out);
        // Switching all items on hides the advconap panel.
        out = host.run("set bizallcfg true");
        assertTrue(out.contains("[visible] advconap = false"), out);
    }
}

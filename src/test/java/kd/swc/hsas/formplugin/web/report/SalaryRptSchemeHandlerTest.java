/*
 * Tests the display-scheme editors for the summary, department and difference reports. Setup loads
 * the following: data types that split amount from text, item types, salary items with one
 * disabled, report types, and the preset column tree. Each test opens an editor, checks tree
 * nodes, adds columns and saves, and reads the printed entry rows, tips and confirmations.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Forms;
import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;

class SalaryRptSchemeHandlerTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Data type 1 stores amounts and type 2 text. Item 1002 is disabled. Column rows with a
        // parent hang under the groupdim or diffdim node of their form, and dept is marked fix.
        host.run("put hsbp_datatype [{\"id\":1,\"showtype\":\"3\",\"storagetype\":\"amount\"},{\"id\":2,\"showtype\":\"1\",\"storagetype\":\"text\"}]",
            "put hsbs_salaryitemtype [{\"id\":11,\"name\":\"固定薪酬\"},{\"id\":12,\"name\":\"浮动薪酬\"}]",
            "put hsbs_salaryitem [{\"id\":1001,\"name\":\"基本工资\",\"enable\":\"1\",\"datatype\":{\"id\":1},\"salaryitemtype\":{\"id\":11}},"
                + "{\"id\":1002,\"name\":\"岗位津贴\",\"enable\":\"0\",\"datatype\":{\"id\":1},\"salaryitemtype\":{\"id\":11}},"
                + "{\"id\":1004,\"name\":\"发薪备注\",\"enable\":\"1\",\"datatype\":{\"id\":2},\"salaryitemtype\":{\"id\":12}}]",
            "put hsbp_rpttype [{\"id\":1,\"number\":\"hsas_salarysumrpt\",\"permentity\":\"q\"},{\"id\":2,\"number\":\"hsas_salarydiffrpt\",\"permentity\":\"q\"}]",
            "put hsbp_rptcolumn [{\"id\":1,\"formid\":\"hsas_salarysumrpt\",\"fieldvalue\":\"groupdim\",\"fieldname\":\"汇总维度\"},"
                + "{\"id\":2,\"formid\":\"hsas_salarysumrpt\",\"fieldvalue\":\"dept\",\"fieldname\":\"部门\",\"parent\":\"groupdim\",\"fix\":true},"
                + "{\"id\":3,\"formid\":\"hsas_salarysumrpt\",\"fieldvalue\":\"empnumber\",\"fieldname\":\"工号\",\"parent\":\"groupdim\"},"
                + "{\"id\":4,\"formid\":\"hsas_salarydiffrpt\",\"fieldvalue\":\"diffdim\",\"fieldname\":\"对比维度\"}]");
    }

    @Test
    void summarySchemeTreeSplitsItemsAndAsksBeforeSavingAPersonDimension() throws Exception {
        String out = host.run("open hsas_salaryrptdisplayschm reportformid=hsas_salarysumrpt");
        // text items are dimensions under the preset group, amounts are summary data; disabled items are marked
        assertTrue(out.contains("text_type_12 浮动薪酬") && out.contains("si_1004 发薪备注") && out.contains("groupdata 汇总数据")
            && out.contains("si_1002 岗位津贴（已禁用）") && out.contains("fieldvalue[0] = dept"), out);
        // Checking item 1001 and empnumber adds rows after the fixed dept row: row 1 becomes a
        // dimension and row 2 an amount. Saving with the employee-number dimension asks first, and
        // nothing is saved until the Yes answer.
        out = host.run("check treeviewap si_1001,empnumber", "do do_addcolumn", "set name S", "do save");
        assertTrue(out.contains("fieldtype[2] = amount") && out.contains("isdimension[1] = 1")
            && out.contains("特殊维度【工号】") && !out.contains("[saved]"), out);
        assertTrue(host.run("answer Yes").contains("[saved] hsas_salaryrptdisplayschm"));
    }

    @Test
    void moreThanTenDimensionsAreRefused() throws Exception {
        StringBuilder rows = new StringBuilder();
        // Ten dimension rows, d0 to d9, reach the limit, so adding text item 1004 as an eleventh
        // dimension is refused and no row 10 appears.
        for (int i = 0; i < 10; i++) {
            rows.append(i == 0 ? "" : ",").append("{\"fieldvalue\":\"d").append(i).append("\",\"isdimension\":\"1\"}");
        }
        host.run("put hsas_salaryrptdisplayschm {\"id\":901,\"name\":\"S\",\"entryentity\":[" + rows + "]}");
        String out = host.run("open hsas_salaryrptdisplayschm pk=901 reportformid=hsas_salarysumrpt", "check treeviewap si_1004", "do do_addcolumn");
        assertTrue(out.contains("最多存在10个汇总维度。") && !out.contains("row 10 added"), out);
    }

    @Test
    void deptSchemeNeedsAnItemAndDeletingASchemeNoticesTemplates() throws Exception {
        // A department scheme with no item is rejected on save.
        assertTrue(host.run("open hsas_salaryrptdisplayschm reportformid=hsas_monthdeptsalsumrpt", "do save").contains("[tip] 至少选择一个项目。"));
        // Scheme 971 is the source of copy 972, which bill template 981 uses. Scheme 973 has no
        // copy.
        host.run("close", "put hsas_salaryrptdisplayschm [{\"id\":971,\"name\":\"A\",\"sourceid\":0},{\"id\":972,\"name\":\"A\",\"sourceid\":971},{\"id\":973,\"name\":\"B\",\"sourceid\":0}]",
            "put hsas_approvebilltpl {\"id\":981,\"schemeentryentity\":[{\"reportscheme\":{\"id\":972}}]}");
        // Deleting 973 writes no approval notice. Deleting 971 saves one, because its copy sits in
        // a template.
        assertFalse(host.run("open hsas_salaryrptdisplayschm pk=973 reportformid=hsas_monthdeptsalsumrpt", "do delete").contains("hsas_approveschememsg"));
        assertTrue(host.run("close", "open hsas_salaryrptdisplayschm pk=971 reportformid=hsas_monthdeptsalsumrpt", "do delete").contains("[saved] hsas_approveschememsg"));
    }

    @Test
    void itemGroupNodesTakeTheirValueAsAlias() throws Exception {
        host.run("open hsas_salaryrptdisplayschm reportformid=hsas_monthdeptsalsumrpt");
        SalaryRptDisplaySchemeEdit plugin = (SalaryRptDisplaySchemeEdit) Forms.top().getPlugins().get(0);
        // The first child of the first tree node is item type 11, and its alias is that id as
        // text.
        RptDisplayColumnEntity group = plugin.getLeftTreeDataList().get(0).getChildren().get(0);
        assertEquals("11", group.getFieldAlias(), group.toString());
    }

    @Test
    void diffSchemeDimensionsNeedATagAndTheLookupTagAKeyPerson() throws Exception {
        host.run("put hsas_sadiffrptdipschm {\"id\":961,\"name\":\"D\",\"entryentity\":[{\"fieldname\":\"部门\",\"fieldalias\":\"dept\",\"isdimension\":\"1\"}]}");
        // An empty field tag on row 0 fails the type check. Tag 2 on a dimension fails while no
        // key-person dimension exists. After empnumber is added as row 1 with tag 1, the scheme
        // saves.
        String out = host.run("open hsas_sadiffrptdipschm pk=961", "set fieldtag null 0", "do save");
        assertTrue(out.contains("“部门”字段类型不能为空。"), out);
        assertTrue(host.run("set fieldtag 2 0", "do save").contains("只有选择关键人员维度时"));
        host.run("put hsbp_rptcolumn {\"id\":5,\"formid\":\"hsas_salarydiffrpt\",\"fieldvalue\":\"empnumber\",\"fieldname\":\"工号\",\"parent\":\"diffdim\"}");
        out = host.run("close", "open hsas_sadiffrptdipschm pk=961", "set fieldtag 2 0", "check treeviewap empnumber", "do do_addcolumn", "do save");
        assertTrue(out.contains("fieldtag[1] = 1") && out.contains("[saved] hsas_sadiffrptdipschm 961"), out);
    }
}

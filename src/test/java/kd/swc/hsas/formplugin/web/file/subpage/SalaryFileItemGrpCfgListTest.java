/*
 * Checks the item-group configuration list: its org filter, the modify action that opens a history
 * edit page, the history-version view with its rebuilt toolbar and status filter, and the
 * salary-item picker and import start. Setup grants one right on hsas_itemgrpcfg for org 100 and
 * seeds a person, three salary files and four configuration rows.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class SalaryFileItemGrpCfgListTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Files 31 and 35 belong to org 100 and file 34 to org 200; file 35 has status E where the
        // others have C. Row 803 has datastatus -1, while rows 801, 802 and 804 have 1.
        host.run("grant hsas_itemgrpcfg 47150e89000000ac 100",
            "put hsas_person {\"id\":501,\"name\":\"张三\"}",
            "put hsas_salaryfile [{\"id\":31,\"status\":\"C\",\"org\":{\"id\":100},\"person\":{\"id\":501}},{\"id\":34,\"status\":\"C\",\"org\":{\"id\":200}},"
                + "{\"id\":35,\"status\":\"E\",\"org\":{\"id\":100}}]",
            "put hsas_itemgrpcfg [{\"id\":801,\"salaryfile\":{\"id\":31},\"datastatus\":\"1\"},{\"id\":802,\"salaryfile\":{\"id\":34},\"datastatus\":\"1\"},"
                + "{\"id\":803,\"salaryfile\":{\"id\":31},\"datastatus\":\"-1\"},{\"id\":804,\"salaryfile\":{\"id\":35},\"datastatus\":\"1\"}]");
    }

    @Test
    void modifyOpensTheHistoryEditOfTheOneRowChosen() throws Exception {
        // Only rows whose file is in org 100 are listed, so rows 801, 803 and 804 make three rows
        // and row 802 (org 200) is absent. The second grant lets modify open the history page for
        // row 801 with person 501 of file 31.
        String out = host.run("grant hsas_itemgrpcfg 4715a0df000000ac 100", "open hsas_itemgrpcfg", "select 801", "do donothing_modify");
        assertTrue(out.contains("[list] hsas_itemgrpcfg: 3 rows where [salaryfile.org in [100]]") && !out.contains("id=802"), out);
        assertTrue(out.contains("[show] hsas_itemgrpcfghis (MainNewTabPage) {salaryfileid=31, personid=501} pk 801"), out);
    }

    @Test
    void modifyIsRefusedWithoutRightOrOneCurrentRow() throws Exception {
        host.run("open hsas_itemgrpcfg");
        // The first modify has nothing selected and fails on the selection; the second has a row
        // but no modify grant yet.
        String out = host.run("do donothing_modify", "select 801", "do donothing_modify");
        assertTrue(out.contains("[tip] 请选择要执行的数据。") && out.contains("[tip] 无修改权限，请联系管理员。"), out);
        // With the grant, two selected rows are refused as more than one, and row 803 alone is
        // refused as no longer valid; none of these opens a page.
        out = host.run("grant hsas_itemgrpcfg 4715a0df000000ac 100", "select 801,803", "do donothing_modify", "select 803", "do donothing_modify");
        assertTrue(out.contains("[tip] 只能选择一条数据进行修改。") && out.contains("[tip] 该数据已失效，不能修改。"), out);
        assertFalse(out.contains("[show]"), out);
    }

    @Test
    void historyListRebuildsItsToolbarAndKeepsAuditedFilesUnlessNoFilter() throws Exception {
        // The history-version option hides the row operation column, deletes three toolbar items
        // and adds a 修改 button bound to donothing_modify.
        String out = host.run("open hsas_itemgrpcfg option=\"showhisversion\"");
        assertTrue(out.contains("[visible] listoperatecol = false") && out.contains("[controls] toolbarap deleted bar_hischange,baritemap_refresh,tblclosehisnew")
            && out.contains("added {key=bar_hischange, name=修改, operationKey=donothing_modify}"), out);
        // The history view keeps only files with status C, which drops row 804 because its file 35
        // has status E; nofilter=1 lifts this and row 804 appears.
        assertTrue(out.contains("salaryfile.status = 'C'") && !out.contains("id=804"), out);
        out = host.run("close", "open hsas_itemgrpcfg option=\"showhisversion\" nofilter=\"1\"");
        assertTrue(out.contains("id=804"), out);
    }

    @Test
    void salaryItemPickerAndImportStart() throws Exception {
        // The F7 on salaryitem.name applies two custom filters. The import opens the pay-setting
        // import dialog with ItemGroupMultiBoBatchImportPlugin, and closing it leaves a list
        // refresh as the last output.
        String out = host.run("open hsas_itemgrpcfg", "filterf7 salaryitem.name", "do do_importdata", "close");
        assertTrue(out.contains("custom filters [enable != '2', datatype.number = '1020_S']"), out);
        assertTrue(out.contains("[show] hsas_importpaysetting (Modal)") && out.contains("ImportPlugin=kd.swc.hsas.formplugin.web.file.subpage.ItemGroupMultiBoBatchImportPlugin")
            && out.endsWith("[operation] refresh done"), out);
    }
}

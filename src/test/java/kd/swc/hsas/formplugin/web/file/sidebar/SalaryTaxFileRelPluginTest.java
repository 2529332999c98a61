/*
 * Tests the page that lists a salary file's links to tax files, opened through OPEN with the file
 * id in customvariables. Rows are selected on the embedded list through onRows; the page's buttons
 * then modify, add or delete links, picking tax files from a bos_listf7 list or asking for
 * confirmation. File 31 is current with a person and two links, file 32 has no person, and file 33
 * has status E. Tests cover replacing a link, selection counts, duplicate links, delete prompts,
 * refused files and showing stopped links.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class SalaryTaxFileRelPluginTest {
    /**
     * The command is left unterminated, so callers append the file id and the closing brace.
     */
    private static final String OPEN = "open hsas_salarytaxfilerelpage currentRelatePage=\"hsas_salarytaxfilerel\" customvariables={\"salaryfileid\":";
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put itc_taxfile [{\"id\":1000000000401,\"name\":\"张三-北京\"},{\"id\":1000000000402,\"name\":\"张三-上海\"},{\"id\":1000000000403,\"name\":\"张三-深圳\"}]",
            "put hsas_salaryfile [{\"id\":1000000000031,\"status\":\"C\",\"person\":{\"id\":501},\"payrollregion\":{\"id\":1}},"
                + "{\"id\":1000000000032,\"status\":\"C\"},{\"id\":1000000000033,\"status\":\"E\",\"person\":{\"id\":503}}]",
            "put hsas_salarytaxfilerel [{\"id\":1000000000601,\"salaryfile\":{\"id\":1000000000031},\"taxfile\":{\"id\":1000000000401},\"status\":\"C\",\"createtime\":\"2024-01-01\"},"
                + "{\"id\":1000000000602,\"salaryfile\":{\"id\":1000000000031},\"taxfile\":{\"id\":1000000000403},\"status\":\"C\",\"createtime\":\"2024-02-01\"}]");
    }

    /**
     * Selects the rows on the embedded list, then refocuses the page so that the given lines act
     * on it with that selection.
     */
    private String onRows(String ids, String... lines) throws Exception {
        host.run("focus hsbp_nosearch_list", "select " + ids, "focus hsas_salarytaxfilerelpage");
        return host.run(lines);
    }

    /**
     * Modify with row 601 selected opens the tax file picker; closing the picker with 402 saves
     * link 601 pointing at 402.
     */
    @Test
    void linkedTaxFileIsReplacedAndTheListRebuilt() throws Exception {
        String out = host.run(OPEN + "1000000000031}");
        assertTrue(out.contains("[list] hsas_salarytaxfilerel: 2 rows") && out.contains("[visible] contentlistflexpanelap = true"), out);
        out = onRows("1000000000601", "do donothing_modify", "close [1000000000402]");
        assertTrue(out.contains("[show] bos_listf7") && out.contains("[list] itc_taxfile: 3 rows") && out.contains("[saved] hsas_salarytaxfilerel 1000000000601")
            && out.contains("[row] id=1000000000601 taxfile=张三-上海(1000000000402)"), out);
    }

    /**
     * Modify with no selection shows a tip, and with two rows it gives an error and opens no
     * picker. Adding a link to 403, which file 31 already has, fails without saving.
     */
    @Test
    void modifyNeedsExactlyOneRowAndALinkIsNotMadeTwice() throws Exception {
        host.run(OPEN + "1000000000031}");
        String out = host.run("focus hsas_salarytaxfilerelpage", "do donothing_modify");
        assertTrue(out.contains("[tip] 请选择要执行的数据。"), out);
        out = onRows("1000000000601,1000000000602", "do donothing_modify");
        assertTrue(out.contains("[error] 不支持批量修改操作，请选择一条记录。") && !out.contains("[show]"), out);
        out = host.run("do donothing_new", "close [1000000000403]");
        assertTrue(out.contains("[error] 该薪资档案已关联所选个税档案。") && !out.contains("[saved]"), out);
    }

    /**
     * Deleting both links first warns that none would remain, and Cancel deletes nothing. Deleting
     * one link gives only the irreversible-delete prompt, and Yes leaves one row.
     */
    @Test
    void deleteWarnsWhenNoLinkWouldRemainAndCancelKeepsIt() throws Exception {
        host.run(OPEN + "1000000000031}");
        String out = onRows("1000000000601,1000000000602", "do donothing_del", "answer Cancel");
        assertTrue(out.contains("当前薪资档案将不再关联任何个税档案，是否继续？") && !out.contains("[deleted]"), out);
        out = onRows("1000000000601", "do donothing_del", "answer Yes");
        assertTrue(out.contains("删除选中的记录后将无法恢复") && out.contains("[deleted] hsas_salarytaxfilerel 1000000000601")
            && out.contains("[list] hsas_salarytaxfilerel: 1 rows"), out);
    }

    /**
     * File 33 opens on the empty page and refuses operations as abandoned. File 32, which has no
     * person, is refused before any picker opens.
     */
    @Test
    void abandonedFilesAndFilesWithoutPersonAreRefused() throws Exception {
        String out = host.run(OPEN + "1000000000033}", "focus hsas_salarytaxfilerelpage", "do donothing_new");
        assertTrue(out.contains("[show] hsas_defaultemptypage") && out.contains("[tip] 该档案已废弃，不能操作。"), out);
        out = host.run("close", OPEN + "1000000000032}", "focus hsas_salarytaxfilerelpage", "do donothing_new");
        assertTrue(out.contains("[tip] 该档案对应的计薪人员不存在，不能操作。"), out);
        assertFalse(out.contains("bos_listf7"), out);
    }

    /**
     * Link 603 has status D and is hidden by default. Turning on isshowexpire lists it as well,
     * three rows in all.
     */
    @Test
    void stoppedLinksAreListedWhenExpiredOnesAreShown() throws Exception {
        host.run("put hsas_salarytaxfilerel {\"id\":1000000000603,\"salaryfile\":{\"id\":1000000000031},\"taxfile\":{\"id\":1000000000402},\"status\":\"D\",\"createtime\":\"2023-01-01\"}");
        String out = host.run(OPEN + "1000000000031}");
        assertTrue(out.contains("[list] hsas_salarytaxfilerel: 2 rows") && !out.contains("id=1000000000603"), out);
        out = host.run("focus hsas_salarytaxfilerelpage", "set isshowexpire true");
        assertTrue(out.contains("[list] hsas_salarytaxfilerel: 3 rows") && out.contains("[row] id=1000000000603"), out);
    }
}

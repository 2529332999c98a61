/*
 * Checks a sub-record page opened inside a single-person file page. The page takes its file from
 * the salaryfileid parameter. Cancelling a new record swaps the page for an empty placeholder and
 * removes it from the parent's cached page ids. Cancelling a saved record in edit status only
 * returns it to view.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class SalaryFileNewCommonSetFileIdEditTest {
    @Test
    void newSubRecordTakesTheFileAndCancelPutsBackTheEmptyPage() throws Exception {
        HostScript host = new HostScript();
        // The file's id, boid and sourcevid are the same long id, and an on-hold record already
        // exists for that file.
        host.run("put bos_org {\"id\":100,\"name\":\"总公司\"}", "put hrpi_employee {\"id\":42,\"name\":\"张三\"}",
            "put hsas_salaryfile {\"id\":1000000000031,\"boid\":1000000000031,\"sourcevid\":1000000000031,\"number\":\"SF001\",\"name\":\"张三\","
                + "\"status\":\"C\",\"employee\":{\"id\":42},\"person\":{\"id\":41},\"org\":{\"id\":100},\"payrollregion\":{\"id\":1}}",
            "put hsas_onholdfile {\"id\":1000000000301,\"salaryfile\":{\"id\":1000000000031},\"onholdtype\":\"1\"}",
            "grant hsas_salaryfile 47150e89000000ac all", "open hsas_singlepersonfile salaryfileid=\"1000000000031\"");
        // At first, the parent's cached page ids include an entry for hsas_onholdfile.
        String out = host.run("focus hsas_singlepersonfile", "pagecacheshow pageids");
        assertTrue(out.contains("\"hsas_onholdfile\":"), out);
        // A new on-hold record opened into the flex and then cancelled shows the empty page with a
        // prompt to add data, and closes the record page.
        out = host.run("open hsas_onholdfile salaryfileid=\"1000000000031\" targetFlex=\"onholdfileflex\"",
            "item advtoolbar advbar_cancel");
        assertTrue(out.contains("[value] salaryfile = 张三(1000000000031)"), out);
        assertTrue(out.contains("[show] hsas_defaultemptypage (InContainer) {pageType=new") && out.contains("showMessage=暂无停缓发数据，请新增}")
            && out.contains("[close] hsas_onholdfile"), out);
        // After the cancel, the cache holds an hsas_salaryfile entry and no hsas_onholdfile entry.
        out = host.run("focus hsas_singlepersonfile", "pagecacheshow pageids");
        assertTrue(out.contains("\"hsas_salaryfile\":") && !out.contains("hsas_onholdfile"), out);
    }

    @Test
    void cancelOnASavedRecordGoesBackToView() throws Exception {
        HostScript host = new HostScript();
        host.run("put hsas_onholdfile {\"id\":1000000000301,\"onholdtype\":\"1\"}", "open hsas_personfile");
        // An existing record opened by pk in EDIT status switches to VIEW on cancel and opens no
        // page.
        String out = host.run("open hsas_onholdfile pk=1000000000301L status=EDIT", "item advtoolbar advbar_cancel");
        assertTrue(out.contains("[status] hsas_onholdfile VIEW") && !out.contains("[show]"), out);
    }
}

/*
 * Exercises the composite page for one person's salary file, opened with salaryfileid 50. It
 * checks the sub-pages the page embeds, its submit, unsubmit and audit buttons, and how a locked
 * sub-record or a status changed elsewhere affects an operation. The fixture stores file 50 in
 * status A, its employee and an empty pay setting 81, and grants one permission on three forms.
 * Tests grant any further permission an operation needs just before pressing its button.
 */
package kd.swc.hsas.formplugin.web.file;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

/** One person's salary file as a composite page (SingleAddPersonFilePlugin, form hsas_singlepersonfile). */
class SingleAddPersonFilePluginTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put hsas_salaryfile {\"id\":50,\"boid\":50,\"sourcevid\":50,\"number\":\"SF100\",\"status\":\"A\",\"employee\":{\"id\":42},\"org\":{\"id\":100},\"payrollregion\":{\"id\":1}}",
            "put hrpi_employee {\"id\":42,\"name\":\"张三\"}",
            "put hsas_paysetting {\"id\":81,\"salaryfile\":{\"id\":50},\"entryentity\":[]}",
            "grant hsas_salaryfile 47150e89000000ac all", "grant hsas_paysetting 47150e89000000ac all", "grant hsas_itemgrpcfg 47150e89000000ac all");
    }

    /**
     * Without its permission, submit fails with an error and saves nothing. After each grant the
     * toolbar switches between bar_submit and bar_unsubmit. The last submit is followed by
     * donothing_validate, which must report the audit as done and show the right panel.
     */
    @Test
    void thePageEmbedsItsSubPagesAndSubmitsUnsubmitsAndAuditsTheFile() throws Exception {
        String out = host.run("open hsas_singlepersonfile salaryfileid=\"50\"", "focus hsas_singlepersonfile");
        assertTrue(out.contains("[open] hsas_salaryfiledetail (VIEW, id 50)") && out.contains("[open] hsas_paysetting (VIEW, id 81)"), out);
        // the person-info header shows the person and the file handed in
        assertTrue(out.contains("[open] hsas_personfile_preview (ADDNEW)\n  [value] employee = 张三(42)\n  [value] salaryfile = SF100(50)"), out);
        // no item-group setting yet: the empty page stands in; no on-hold record: its panel is hidden
        assertTrue(out.contains("[show] hsas_defaultemptypage (InContainer) {pageType=new, pageNumber=hsas_itemgrpcfg")
            && out.contains("[visible] onholdfileflex = false") && out.contains("[visible] bar_submit = true"), out);
        out = host.run("do donothing_submit");
        assertTrue(out.contains("[error] 无“提交”权限") && !out.contains("[saved]"), out);
        out = host.run("grant hsas_salaryfile 804f6478000000ac all", "do donothing_submit", "focus hsas_singlepersonfile");
        assertTrue(out.contains("[operation] submit done") && out.contains("[visible] bar_unsubmit = true"), out);
        out = host.run("grant hsas_salaryfile 80513207000000ac all", "do donothing_unsubmit", "focus hsas_singlepersonfile");
        assertTrue(out.contains("[operation] unsubmit done") && out.contains("[visible] bar_submit = true"), out);
        out = host.run("grant hsas_salaryfile 47162f66000000ac all", "do donothing_submit", "focus hsas_singlepersonfile", "do donothing_validate");
        assertTrue(out.contains("[operation] audit done") && out.contains("[visible] panelpageright = true"), out);
        // the effective file's right panel shows the file (customvariables) and the person (currentObjectPKId) handed in
        assertTrue(out.contains("[open] hsas_filerightpage (ADDNEW)\n  [value] salaryfile = SF100(50)\n  [value] employee = 张三(42)"), out);
    }

    /**
     * Once pay setting 81 is locked for modify, submit stops with an in-editing error before
     * anything is saved.
     */
    @Test
    void aLockedSubRecordStopsTheOperation() throws Exception {
        host.run("grant hsas_salaryfile 804f6478000000ac all", "open hsas_singlepersonfile salaryfileid=\"50\"", "focus hsas_singlepersonfile");
        String out = host.run("lock hsas_paysetting 81 modify", "do donothing_submit");
        assertTrue(out.contains("[error] 该档案正在被编辑中，请等待编辑完成后再继续操作。") && !out.contains("[saved]"), out);
    }

    /**
     * File 50 is rewritten to status B after the page opened. Submit then refreshes the page to
     * the stored state, which shows bar_unsubmit, instead of submitting.
     */
    @Test
    void aStatusChangedElsewhereReloadsThePageInstead() throws Exception {
        host.run("grant hsas_salaryfile 804f6478000000ac all", "open hsas_singlepersonfile salaryfileid=\"50\"", "focus hsas_singlepersonfile",
            "put hsas_salaryfile {\"id\":50,\"boid\":50,\"sourcevid\":50,\"number\":\"SF100\",\"status\":\"B\",\"employee\":{\"id\":42}}");
        String out = host.run("do donothing_submit");
        assertTrue(out.contains("[visible] bar_unsubmit = true") && out.contains("[operation] refresh done"), out);
        assertFalse(out.contains("[operation] submit done"), out);
    }
}

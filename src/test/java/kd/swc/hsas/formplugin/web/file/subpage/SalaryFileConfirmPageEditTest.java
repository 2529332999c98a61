/*
 * Opens the confirm page from a host form and checks that the title and HTML content come from the
 * open parameters. OK and cancel each return the action together with the isUpdatePayEndDate
 * choice, which is false when left unset.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class SalaryFileConfirmPageEditTest {
    @Test
    void confirmPageShowsItsTextAndReturnsTheChoice() throws Exception {
        HostScript host = new HostScript();
        host.run("open hsas_salaryfile_host");
        String out = host.run("open hsas_salaryconfirmpage title=\"请确认\" content=\"<p>x</p>\"", "set isupdatepayenddate true", "click btnok");
        assertTrue(out.contains("[text] title = 请确认") && out.contains("[html] content <p>x</p>"), out);
        assertTrue(out.contains("returns {action=ok, isUpdatePayEndDate=true}"), out);
        out = host.run("open hsas_salaryconfirmpage", "click btncancel");
        assertTrue(out.contains("[text] title = ") && out.contains("returns {action=cancel, isUpdatePayEndDate=false}"), out);
    }
}

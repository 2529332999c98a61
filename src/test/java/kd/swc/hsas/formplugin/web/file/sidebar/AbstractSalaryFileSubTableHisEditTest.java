/*
 * Covers editing a salary file sub-table history record. Opening it takes a modify lock keyed by
 * its boid, a new entry gets the currency of the file's payroll group, saving releases the lock,
 * and a second opener is refused while the lock is held. The fixture links record 701 to file 31
 * and file 31 to a group with currency 1, while the stored entry uses currency 2.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class AbstractSalaryFileSubTableHisEditTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put bos_user {\"id\":1,\"name\":\"管理员\"}",
            "put bd_currency [{\"id\":1,\"name\":\"人民币\"},{\"id\":2,\"name\":\"美元\"}]",
            "put hsas_payrollgroup {\"id\":11,\"currency\":{\"id\":1}}",
            "put hsas_salaryfile {\"id\":1000000000031,\"payrollgroup\":{\"id\":11}}",
            "put hsas_subtablehis {\"id\":1000000000701,\"boid\":\"1000000000700\",\"salaryfile\":{\"id\":1000000000031},\"entryentity\":[{\"currency\":{\"id\":2}}]}");
    }

    /**
     * The new row at index 1 takes currency 1 from the payroll group, not row 0's currency 2.
     */
    @Test
    void historyIsEditedUnderALockThatSaveReleases() throws Exception {
        String out = host.run("open hsas_subtablehis pk=1000000000701L salaryfileid=\"1000000000031\" personid=\"501\"",
            "focus hsas_subtablehis", "do newentry");
        assertTrue(out.contains("[show] hsas_personfile_preview (InContainer)") && out.contains("[lock] taken hsas_subtable/1000000000700/modify"), out);
        assertTrue(out.contains("[value] currency[1] = 人民币(1)"), out);
        out = host.run("do saveafteraudit");
        assertTrue(out.contains("[saved] hsas_subtablehis 1000000000701") && out.contains("[lock] released hsas_subtable/1000000000700/modify"), out);
    }

    /**
     * The first open holds the lock, so the second open is refused with the holder's name, and
     * closing it releases nothing. When the holder's name is blank, a generic refusal is shown
     * instead.
     */
    @Test
    void aRecordSomeoneEditsCannotBeSaved() throws Exception {
        host.run("open hsas_subtablehis pk=1000000000701L");
        String out = host.run("open hsas_subtablehis pk=1000000000701L", "close");
        assertTrue(out.contains("[enable] bar_save = false") && out.contains("[error] 管理员：正在编辑该记录，当前无法进行修改。"), out);
        assertFalse(out.contains("[lock] released"), out);
        out = host.run("put bos_user {\"id\":1,\"name\":\"\"}", "open hsas_subtablehis pk=1000000000701L");
        assertTrue(out.contains("[error] 该记录正在被其他用户编辑，无法进行修改，请稍后再试。"), out);
    }
}

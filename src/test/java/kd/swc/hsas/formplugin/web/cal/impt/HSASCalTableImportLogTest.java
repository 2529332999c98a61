/*
 * Checks the import log form of the calculation person list loaded from cal-importlog.txt: its
 * counts, duration and errors, and the error and source file downloads, which need the import
 * permission. It also checks the suspend button and what hides when a log has no failures or holds
 * nothing.
 */
package kd.swc.hsas.formplugin.web.cal.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.cache.AppCache;
import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsas.formplugin.web.cal.CalPersonAddTest;

class HSASCalTableImportLogTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run(CalPersonAddTest.data("cal-importlog.txt"));
        host.run("open bos_list MainEntityId=hsas_calperson");
    }

    @Test
    void aLogShowsItsCountsTimeAndErrorsAndDownloadsWithThePermission() throws Exception {
        String out = host.run("open hsas_calimportlog pk=901");
        // usetime is shown as hours, minutes and seconds.
        assertTrue(out.contains("usetime = 1小时1分钟5秒") && out.contains("filename = 核算名单导入.xlsx"), out);
        assertTrue(out.contains("succeedcount = 47") && out.contains("failedcount = 3") && out.contains("errmsg1 = 第3行：薪资档案不存在"), out);
        out = host.run("click exporterrfile");
        assertTrue(out.contains("[error] 无“核算名单”的“导入”权限，请联系管理员。") && !out.contains("[download]"), out);
        out = host.run("grant hsas_calperson 4730fc9f000003ae all", "click exporterrfile", "click filename");
        // The error file's name is the source file's name with err_ in front.
        assertTrue(out.contains("[download] /files/import/err_核算名单导入.xlsx") && out.contains("[download] /files/import/核算名单导入.xlsx"), out);
        host.run("item tbmain btnsuspend");
        // Suspend writes the hsas app cache key IMPT_SUSPEND_ plus the entity id, with value
        // IMPT_SUSPEND followed directly by the entity id.
        assertEquals("IMPT_SUSPENDhsas_calperson", AppCache.get("hsas").get("IMPT_SUSPEND_hsas_calperson", String.class));
    }

    @Test
    void aFinishedLogWithoutFailuresHidesErrorsAndSuspendAndAnEmptyOneShowsNothing() throws Exception {
        String out = host.run("open hsas_calimportlog pk=902");
        // Log 902 has no failures, so the log panel and the suspend button are hidden.
        assertTrue(out.contains("succeedcount = 20") && out.contains("logsflex = false") && out.contains("btnsuspend = false"), out);
        // Log 903 hides the error export and shows no file name.
        out = host.run("close", "open hsas_calimportlog pk=903");
        assertTrue(out.contains("exporterrfile = false") && !out.contains("filename"), out);
    }
}

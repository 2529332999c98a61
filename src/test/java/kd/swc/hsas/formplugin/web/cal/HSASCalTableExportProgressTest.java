/*
 * Checks the export progress dialog of the calculation table list. One test stops an export that
 * has not started. The other sends a running export to a background float-ball task, which
 * downloads the file once its cached progress reaches the total. Progress is read from cache
 * SWC_CALTABLE_ plus the download task id, under key progressInfo_ plus the same id.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class HSASCalTableExportProgressTest {
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        // Only dl1 gets cached progress, 30 of 120 done; dl0 has none, so its dialog starts at 0%.
        host.run("open bos_list", "cache SWC_CALTABLE_dl1 progressInfo_dl1 {\"totalCount\":120,\"completeCount\":30,\"progress\":25.0}");
    }

    @Test
    void anExportNotStartedCanBeStopped() throws Exception {
        String out = host.run("open hsas_caltableexportprog downLoadTaskId=dl0 totalCount=80");
        assertTrue(out.contains("共选中80条核算记录") && out.contains("progress = 0%"), out);
        out = host.run("click progressbarap", "click btncancel");
        assertTrue(out.contains("[close] hsas_caltableexportprog") && out.contains("[success] 导出数据已被终止。"), out);
    }

    @Test
    void aRunningExportGoesBehindTheFloatBallAndDownloadsWhenDone() throws Exception {
        // Closing a running export asks whether to move it to the background instead of closing at
        // once.
        String out = host.run("open hsas_caltableexportprog downLoadTaskId=dl1", "close");
        assertTrue(out.contains("complete = 30") && out.contains("progress = 25%"), out);
        assertTrue(out.contains("[confirm] ExportListConfirmCallBack: 您确认要把导出转为后台执行？"), out);
        // After Yes, the cache is rewritten with completeCount equal to totalCount and a url, and
        // the script waits on task1 until it ends.
        out = host.run("answer Yes", "sleep 1",
            "cache SWC_CALTABLE_dl1 progressInfo_dl1 {\"totalCount\":120,\"completeCount\":120,\"url\":\"tempfile/x.xlsx\"}",
            "wait task1 5");
        assertTrue(out.contains("started: ExportProgressFloatBallTask {downLoadTaskId=dl1") && out.contains("task1 25%"), out);
        assertTrue(out.contains("task1 100% 导出 - 薪资核算列表已完成") && out.contains("task1 ended: COMPLETED"), out);
        // Clicking the ended task reopens the dialog in status 2 with cancel hidden and downloads
        // the cached url.
        out = host.run("taskclick kd.swc.hsas.formplugin.web.cal.floatball.export.ExportProgressFloatBallTaskClick task1 downLoadTaskId=dl1 totalCount=120", "close");
        assertTrue(out.contains("status=2") && out.contains("[visible] btncancel = false") && out.contains("[download] tempfile/x.xlsx"), out);
    }
}

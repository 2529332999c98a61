/*
 * Tests the progress form for adding persons to calculation task 71. The form reads its state from
 * a cache entry that the test writes before each open or click. A run still in progress leaves a
 * background task when closed. A finished run stops and links to the failure list. A separate test
 * checks the export permission on the preview list.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;

class AddPersonProgressTest {
    /**
     * Cache JSON for task 71, with total fixed at 4. The format arguments fill status, finish,
     * success and fail, in that order.
     */
    private static final String CACHE = "cache hsas cache_addperson_key_71 {\"status\":%d,\"total\":4,\"finish\":%d,\"success\":%d,\"fail\":%d,\"startDate\":1735700000000}";
    private HostScript host;

    @BeforeEach
    void data() throws Exception {
        host = new HostScript();
        host.run("put hsas_calpayrolltask [{\"id\":71,\"name\":\"一月工资\"}]", "open hsas_calpersonlist");
    }

    @Test
    void barFollowsTheCachedProgressAndClosingMidRunLeavesABall() throws Exception {
        host.run(String.format(CACHE, 1, 1, 1, 0), "open hsas_addpersonprogress taskId=71L name=一月工资");
        String out = host.run(String.format(CACHE, 1, 3, 2, 1), "click addprogressbarap");
        // 3 finished out of 4 gives 75% and a remaining count of 1, and status 1 keeps the bar
        // from stopping.
        assertTrue(out.contains("[progress] addprogressbarap 75%") && out.contains("remaincount.text = 1") && !out.contains("stopped"), out);
        out = host.run("close");
        // Closing while status is 1 creates a background task, which is then shown in the task
        // centre.
        assertTrue(out.contains("created: 添加核算人员_一月工资") && out.contains("task1 shown in the task centre"), out);
    }

    @Test
    void finishedRunStopsAndLeadsToTheFailures() throws Exception {
        host.run("put hsas_salaryfile {\"id\":35,\"number\":\"SF035\",\"name\":\"钱七\"}");
        // Status 2 with all 4 finished. The template has a single closing brace, so replace
        // inserts failMap just before it, mapping file 35 to its reason.
        String out = host.run(String.format(CACHE, 2, 4, 3, 1).replace("}", ",\"failMap\":{\"35\":\"档案已被停缓发。\"}}"),
            "open hsas_addpersonprogress taskId=71L name=一月工资");
        assertTrue(out.contains("stopped") && out.contains("[visible] faildetailhyper = true") && out.contains("successcount.text = 3"), out);
        out = host.run("click faildetailhyper");
        // The failure link shows the fail list modally, closes the progress form and lists file 35
        // with its number, name and reason.
        assertTrue(out.contains("[show] hsas_calpersonaddfaillist (Modal) {taskId=71") && out.contains("[close] hsas_addpersonprogress"), out);
        assertTrue(out.contains("[row] id=35 number=SF035 name=钱七 description=档案已被停缓发。"), out);
    }

    @Test
    void previewListExportNeedsTheExportPermission() throws Exception {
        host.run("open hsas_previewpersonlist");
        String out = host.run("do exportlistbyselectfields");
        // Without the grant, export is cancelled. After the grant, the same operation completes.
        assertTrue(out.contains("[error] 无“预览人员列表”的“导出”权限") && out.contains("cancelled"), out);
        out = host.run("grant hsas_previewpersonlist 4730fc9f000004ae all", "do exportlistbyselectfields");
        assertTrue(out.contains("exportlistbyselectfields done"), out);
    }
}

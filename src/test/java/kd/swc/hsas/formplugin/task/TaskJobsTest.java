package kd.swc.hsas.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.HostScript;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

class TaskJobsTest {
    private HostScript host;

    @BeforeEach
    void start() {
        host = new HostScript();
    }

    @Test
    void calculationProgressIsShownUntilDoneAndTheEndedBallRemovesItsRecord() throws Exception {
        String out = host.run("cache SWC_CAL_5 calInfo_task1 {\"calTaskId\":\"71L\",\"calCount\":4}",
            "cache CACHE_SWC_CAL_PROGRESS_KEY_5 calrecord_progress_5 {\"sucesscount\":1,\"failcount\":1}",
            "task CalTask calRecordId=5L calCount=4", "sleep 0.5", "taskclick CalTaskClick");
        assertTrue(out.contains("[progress] task1 50% 保存进度为：50%"), out);
        assertTrue(out.contains("[show] hsas_calprogress (Modal) {calTaskId=71,") && out.contains("sch_taskid=task1"), out);
        out = host.run("cache CACHE_SWC_CAL_PROGRESS_KEY_5 calrecord_progress_5 {\"sucesscount\":3,\"failcount\":0,\"onlyPreCalCount\":1}",
            "wait", "taskclick CalTaskClick");
        assertTrue(out.contains("[progress] task1 100% 保存任务已完成") && out.contains("task1 ended: COMPLETED"), out);
        assertTrue(out.contains("[message] 任务已结束，请进入核算任务查看计算结果。") && out.contains("task1 record removed"), out);
    }

    @Test
    void cancelledCalculationStopsAndExpiredLinkParamsAreReported() throws Exception {
        String out = host.run("task CalTask calRecordId=5L calCount=4", "sleep 0.5", "taskclick CalTaskClick");
        assertTrue(out.contains("[message] 任务信息已过期，请重新尝试。") && !out.contains("[show]"), out);
        out = host.run("cache SWC_CAL_5 isCancel_5 true", "wait 5");
        assertTrue(out.contains("计算请求已终止。") && out.contains("task1 ended"), out);
    }

    @Test
    void rollbackProgressIsShownUntilDone() throws Exception {
        String out = host.run("cache SWC_CAL tax_record_progress_6 {\"successcount\":2,\"failcount\":0}",
            "task CancelCalTask calRecordId=6L cancelCount=3", "sleep 0.5", "taskclick CancelCalTaskClick");
        assertTrue(out.contains("回滚进度为：66%") && out.contains("[show] hsas_cancelcalprogress (Modal) {calRecordId=6, cancelCount=3}"), out);
        out = host.run("cache SWC_CAL tax_record_progress_6 {\"successcount\":2,\"failcount\":1}", "wait", "close", "taskclick CancelCalTaskClick");
        assertTrue(out.contains("回滚已完成") && out.contains("任务已结束，请进入核算任务，查看计算回滚结果。"), out);
    }

    @Test
    void prorationProgressEndsWithItsResultAndTheBallNeedsItsParams() throws Exception {
        String out = host.run("cache SWC_CAL handle_process_1234567 {\"process\":40}",
            "cache SWC_CAL prorationtaskRecord_1234567 task1", "task ProrationTask calTaskId=1234567L calCount=2",
            "sleep 0.5", "taskclick ProrationTaskClick");
        assertTrue(out.contains("分段进度为：40%"), out);
        assertTrue(out.contains("任务信息已过期，请重新尝试。") && out.contains("task1 record removed"), out);
        out = host.run("cache SWC_CAL handle_param_task1 {\"calTaskId\":\"1234567L\",\"prorationCount\":2}", "taskclick ProrationTaskClick task1");
        assertTrue(out.contains("[show] hsas_prorationprogress (Modal) {calTaskId=1234567, prorationCount=2"), out);
        out = host.run("cache SWC_CAL handle_process_1234567 {\"process\":100}", "wait");
        assertTrue(out.contains("分段已完成") && out.contains("custom data {successCount=0, failCount=0, success=true}"), out);
        ISWCAppCache cache = SWCAppCache.get("SWC_CAL");
        assertNull(cache.get("handle_param_task1", Map.class));
        assertNull(cache.get("prorationtaskRecord_1234567", String.class));
    }

    @Test
    void addPersonBallIsReleasedOnlyAfterTheTaskEnds() throws Exception {
        String out = host.run("cache hsas cache_addperson_key_71 {\"status\":1,\"total\":3,\"finish\":1,\"startDate\":1735700000000}",
            "task AddPersonTask taskId=71L", "sleep 0.5", "taskrelease AddPersonTaskClick", "taskclick AddPersonTaskClick");
        assertTrue(out.contains("task1 33%") && out.contains("release refused"), out);
        assertTrue(out.contains("[show] hsas_addpersonprogress (Modal)") && out.contains("openByProgressBall=1"), out);
        out = host.run("cache hsas cache_addperson_key_71 {\"status\":2,\"total\":3,\"finish\":2}", "wait", "taskrelease AddPersonTaskClick");
        assertTrue(out.contains("task1 66%") && out.contains("release allowed"), out);
    }

    @Test
    void addPersonProgressIsRoundedDownSoItEndsOnlyWhenAllAreAdded() throws Exception {
        String out = host.run("cache hsas cache_addperson_key_72 {\"status\":1,\"total\":200,\"finish\":199}",
            "task AddPersonTask taskId=72L", "sleep 0.5", "taskrelease AddPersonTaskClick");
        assertTrue(out.contains("task1 99%") && out.contains("release refused"), out);
        out = host.run("cache hsas cache_addperson_key_72 {\"status\":1,\"total\":0,\"finish\":0}", "sleep 1.2",
            "cache hsas cache_addperson_key_72 {\"status\":2,\"total\":0,\"finish\":0}", "wait");
        assertTrue(out.contains("task1 0%") && out.contains("task1 ended: COMPLETED"), out);
    }

    @Test
    void addablePersonSearchReleasesItsLockAfterItEnds() throws Exception {
        String out = host.run("lock hsas_calpayrolltask 71 addcalperson",
            "cache cache_getperson_key_%s cache_getperson_key_71 {\"percent\":40,\"startDate\":\"@now\"}",
            "task GetCouldAddPersonTask taskId=71L", "sleep 0.5", "taskrelease GetCouldAddPersonTaskClick", "taskclick GetCouldAddPersonTaskClick");
        assertTrue(out.contains("获取可添加核算人员进度：40%") && out.contains("release refused"), out);
        assertTrue(out.contains("[show] hsas_getaddperprogress (Modal)") && out.contains("[text] percent = 40%"), out);
        out = host.run("cache cache_getperson_key_%s cache_getperson_key_71 {\"percent\":100,\"startDate\":\"@now\"}",
            "wait", "taskrelease GetCouldAddPersonTaskClick", "wait");
        assertTrue(out.contains("获取可添加核算人员完成") && out.contains("released hsas_calpayrolltask/71/addcalperson"), out);
    }

    @Test
    void refreshUpdatesPersonCountAndTaskStatusOnceDone() throws Exception {
        host.run("put hsas_calpayrolltask {\"id\":71,\"name\":\"一月工资\",\"taskstatus\":\"1\"}",
            "put hsas_calperson [{\"id\":91,\"caltask\":{\"id\":71}},{\"id\":92,\"caltask\":{\"id\":71}},{\"id\":93,\"caltask\":{\"id\":72}}]",
            "lock hsas_calpayrolltask 71 updatecalperson",
            "cache cachekey_hsas_calperson_refresh cache_getrefreshlist_progress_71 {\"progress\":30,\"status\":1}",
            "task CalGetRefreshListBallTask calTaskId=71L");
        String out = host.run("sleep 0.5", "taskclick CalGetRefreshListBallClick calTaskName=一月工资");
        assertTrue(out.contains("[show] hsas_calgetrefreshprog (Modal) {calTaskId=71, calTaskName=一月工资"), out);
        out = host.run("close", "taskrelease CalGetRefreshListBallClick", "wait");
        assertTrue(out.contains("released hsas_calpayrolltask/71/updatecalperson"), out);
        host.run("lock hsas_calpayrolltask 71 updatecalperson",
            "cache cachekey_hsas_calperson_refresh cache_addperson_key_71 {\"status\":1,\"total\":2,\"finish\":1,\"failIds\":{\"addFailIds\":[],\"updateFailIds\":[],\"delFailIds\":[]}}",
            "task CalDoRefreshBallTask calTaskId=71L");
        out = host.run("sleep 0.5", "taskclick CalDoRefreshBallClick", "taskrelease CalDoRefreshBallClick");
        assertTrue(out.contains("[show] hsas_caldorefreshprog (Modal)") && out.contains("refreshTotalNum=2") && out.contains("release refused"), out);
        out = host.run("cache cachekey_hsas_calperson_refresh cache_addperson_key_71 {\"status\":2,\"total\":2,\"finish\":2,\"failIds\":{\"addFailIds\":[],\"updateFailIds\":[],\"delFailIds\":[]}}", "wait",
            "taskrelease CalDoRefreshBallClick");
        assertTrue(out.contains("[saved] hsas_calpayrolltask 71") && out.contains("released hsas_calpayrolltask/71/updatecalperson"), out);
        out = host.run("open hsas_calpayrolltask pk=71", "get calpersoncount", "get taskstatus");
        assertTrue(out.contains("calpersoncount = 2") && out.contains("taskstatus = 2"), out);
        assertFalse(out.contains("failed"), out);
    }
}

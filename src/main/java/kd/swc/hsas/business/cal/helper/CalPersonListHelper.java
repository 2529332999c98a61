/*
 * Helpers for the calculation name list: recounting a task's persons, filtering ids by the user's
 * data rules, checking the rule version before persons are added, and opening progress pages.
 * showGetRefreshProgress starts a background job that compares the task's persons with the salary
 * files of its payroll group. The job publishes add, update and delete id lists through an app
 * cache keyed by task id, and the progress page this method opens reads from that cache. The
 * remaining methods format status labels, elapsed time and delete results for the view.
 */
package kd.swc.hsas.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import java.util.HashSet;
import java.util.Set;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 核算名单帮助类
 */
public class CalPersonListHelper {

    /**
     * 重新统计核算任务下的核算人员数量，写回核算任务的calpersoncount
     *
     * @param calTaskId 核算任务id
     */
    public static void updatePersonCount(Long calTaskId) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // The task is loaded first, and a missing task means nothing is written.
        DynamicObject task = taskHelper.queryOne(calTaskId);
        if (task == null) {
            return;
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // The count covers all persons of the task, whatever their status, and replaces the stored
        // value.
        int count = calPersonHelper.count(new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
        task.set("calpersoncount", count);
        taskHelper.updateOne(task);
    }

    /**
     * 按当前用户的数据规则筛选出有权限的数据
     *
     * @return 有权限的主键
     */
    public static Set<Long> getFitDataRuleIds(long userId, String appId, String entityNumber, String permItemId, Object[] pkIds) {
        // Returns a new set, which is empty when no ids are given or when no data-rule filters
        // come back.
        Set<Long> fitIds = new HashSet<>(16);
        if (pkIds == null || pkIds.length == 0) {
            return fitIds;
        }
        java.util.List<QFilter> ruleFilters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, entityNumber, permItemId);
        if (ruleFilters == null) {
            return fitIds;
        }
        // Every rule filter is ANDed onto the id filter, so a row must satisfy all rules to be
        // kept.
        QFilter filter = new QFilter("id", "in", pkIds);
        ruleFilters.forEach(filter::and);
        for (DynamicObject row : new SWCDataServiceHelper(entityNumber).queryOriginalArray("id", new QFilter[] {filter})) {
            fitIds.add(row.getLong("id"));
        }
        return fitIds;
    }

    /**
     * 核算任务的核算规则版本仍然有效时才能添加核算人员
     */
    public static boolean validateRuleVersion(Long calTaskId, kd.bos.form.IFormView view, boolean showMessage) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        DynamicObject calRuleV = task == null ? null : task.getDynamicObject("calrulev");
        // A missing task or missing rule version is invalid, and so is a version whose enable is
        // 0. Any other enable value, including null, counts as valid.
        boolean valid = calRuleV != null && !"0".equals(calRuleV.getString("enable"));
        // The error is shown only when showMessage is true and a view is given. The result is
        // returned either way.
        if (!valid && showMessage && view != null) {
            view.showErrorNotification(kd.bos.dataentity.resource.ResManager.loadKDString("核算任务的计算规则版本不可用，无法添加核算人员。",
                    "CalPersonListHelper_0", "swc-hsas-business"));
        }
        return valid;
    }

    /**
     * 核算名单上的状态字段
     */
    public static java.util.List<String> getStatusList() {
        // An instance is created only to reuse getStatusMap, and the list keeps the map's field
        // order.
        return new java.util.ArrayList<>(new CalPersonListHelper().getStatusMap().keySet());
    }

    /**
     * 状态字段与其名称，按列表显示顺序
     */
    public java.util.Map<String, String> getStatusMap() {
        // The LinkedHashMap keeps insertion order, and that is the display order.
        java.util.Map<String, String> statusMap = new java.util.LinkedHashMap<>(8);
        statusMap.put("calstatus", kd.bos.dataentity.resource.ResManager.loadKDString("核算状态", "CalPersonListHelper_1", "swc-hsas-business"));
        statusMap.put("onholdstatus", kd.bos.dataentity.resource.ResManager.loadKDString("停缓发状态", "CalPersonListHelper_2", "swc-hsas-business"));
        statusMap.put("taxstatus", kd.bos.dataentity.resource.ResManager.loadKDString("算税状态", "CalPersonListHelper_3", "swc-hsas-business"));
        statusMap.put("paystatus", kd.bos.dataentity.resource.ResManager.loadKDString("发放状态", "CalPersonListHelper_4", "swc-hsas-business"));
        statusMap.put("allotstatus", kd.bos.dataentity.resource.ResManager.loadKDString("分摊状态", "CalPersonListHelper_5", "swc-hsas-business"));
        return statusMap;
    }

    public String getCalPersonNameByCalPersonId(Long calPersonId) {
        DynamicObject calPerson = new SWCDataServiceHelper("hsas_calperson").queryOne("name", calPersonId);
        // An unknown id gives an empty string rather than null.
        return calPerson == null ? "" : calPerson.getString("name");
    }

    /**
     * 打开获取可添加人员的进度界面
     */
    public static void showGetAddProgress(kd.bos.form.IFormView view) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("hsas_getaddfilesprogress");
        // The task id from the current page is passed on under the same key.
        parameter.setCustomParam("payrolltaskdataid", view.getFormShowParameter().getCustomParam("payrolltaskdataid"));
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * 异步获取更新名单（新增的薪资档案、需更新的薪资档案、需删除的核算人员），进度写入缓存，并打开进度界面
     */
    public static void showGetRefreshProgress(String type, kd.bos.form.IFormView view) {
        // The current page must carry the task id as a Long custom param named payrolltaskdataid.
        Long calTaskId = (Long) view.getFormShowParameter().getCustomParam("payrolltaskdataid");
        kd.swc.hsbp.common.cache.ISWCAppCache appCache = kd.swc.hsbp.common.cache.SWCAppCache.get("cachekey_hsas_calperson_refresh");
        // There is one cache entry per task, so a new refresh of the same task overwrites the
        // previous progress.
        String cacheKey = String.format(java.util.Locale.ROOT, "cache_getrefreshlist_progress_%s", calTaskId);
        kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo progressInfo =
                new kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo();
        progressInfo.setStartDate(new java.util.Date());
        // The entry is cached before the job starts, so the progress page finds it at once.
        appCache.put(cacheKey, progressInfo);
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        Long groupId = task == null ? null : task.getLong("payrollgroup.id");
        // The job runs on a separate thread, and this method opens the page without waiting for
        // it.
        kd.bos.threads.ThreadPools.executeOnce("getrefreshlist", () -> {
            java.util.Set<Long> groupFiles = new HashSet<>(16);
            for (DynamicObject file : new SWCDataServiceHelper("hsas_salaryfile").query("id",
                    new QFilter[] {new QFilter("payrollgroup.id", "=", groupId)})) {
                groupFiles.add(file.getLong("id"));
            }
            java.util.List<Long> updateIds = new java.util.ArrayList<>(16);
            java.util.List<Long> delIds = new java.util.ArrayList<>(16);
            for (DynamicObject calPerson : new SWCDataServiceHelper("hsas_calperson").query("id,salaryfile",
                    new QFilter[] {new QFilter("caltask.id", "=", calTaskId)})) {
                Long fileId = calPerson.getLong("salaryfile.id");
                // A file that is both in the group and on a person is removed from groupFiles and
                // marked for update, so what remains in groupFiles are the files to add. A person
                // whose file is not in the group has its file id put in the delete list, unless
                // the id is missing or 0. A second person on the same file finds it already
                // removed and also goes to the delete list. For example, group files {1,2,3} and
                // persons on files 2 and 4 give add [1,3], update [2] and delete [4].
                if (groupFiles.remove(fileId)) {
                    updateIds.add(fileId);
                } else if (fileId != null && fileId != 0L) {
                    delIds.add(fileId);
                }
            }
            // 进度信息经缓存以 JSON 传递，名单 id 为 JSON 数组
            progressInfo.setAddIds(jsonIds(groupFiles));
            progressInfo.setUpdateIds(jsonIds(updateIds));
            progressInfo.setDelIds(jsonIds(delIds));
            // The end date and progress 100 are set only after all three lists are filled. The
            // same object is then put again so the cache holds the finished state.
            progressInfo.setEndDate(new java.util.Date());
            progressInfo.setProgress(100);
            appCache.put(cacheKey, progressInfo);
        });
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("hsas_calgetrefreshprog");
        parameter.setCustomParam("calTaskId", calTaskId);
        // The page gets the task id, the task name (null when the task is missing) and
        // refreshType, from which it can find the cache entry.
        parameter.setCustomParam("calTaskName", task == null ? null : task.getString("name"));
        parameter.setCustomParam("refreshType", type);
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * 显示删除结果：全部成功时提示成功，否则显示失败原因
     */
    public static void showDelResult(int total, java.util.List<String> errMsgList, kd.bos.form.IFormView view) {
        if (view == null) {
            return;
        }
        // A null error list counts as no failures.
        int failCount = errMsgList == null ? 0 : errMsgList.size();
        if (failCount == 0) {
            view.showSuccessNotification(kd.bos.dataentity.resource.ResManager.loadKDString("删除成功。", "CalPersonListHelper_6", "swc-hsas-business"));
            return;
        }
        // For example, a total of 10 with 2 messages shows 10, 8 and 2, followed by each message
        // on its own line.
        view.showMessage(kd.bos.dataentity.resource.ResManager.loadKDString("共{0}条，删除成功{1}条，失败{2}条。", "CalPersonListHelper_7",
                "swc-hsas-business", total, total - failCount, failCount) + "\n" + String.join("\n", errMsgList));
    }

    /**
     * 显示已耗时：未结束时按当前时间计
     */
    public static void setCostTime(java.util.Date startDate, kd.bos.form.control.Label timeLabel, java.util.Date endDate, boolean isEnd) {
        if (startDate == null || timeLabel == null) {
            return;
        }
        // Before the end, or when the end date is missing, time runs to now, so repeated calls
        // show a growing value.
        java.util.Date end = isEnd && endDate != null ? endDate : new java.util.Date();
        // Only minutes and seconds are shown: 3725 s shows 已耗时62分5秒, and a negative span shows 0.
        long seconds = Math.max(0L, (end.getTime() - startDate.getTime()) / 1000L);
        timeLabel.setText(kd.bos.dataentity.resource.ResManager.loadKDString("已耗时{0}分{1}秒", "CalPersonListHelper_8", "swc-hsas-business",
                seconds / 60, seconds % 60));
    }

    /**
     * 列表中选中行的主键
     */
    public static java.util.List<Long> getSelectedPkid(kd.bos.list.BillList billList) {
        java.util.List<Long> ids = new java.util.ArrayList<>(16);
        for (kd.bos.entity.datamodel.ListSelectedRow row : billList.getSelectedRows()) {
            // Keys are converted through their string form, so any numeric key type works, while a
            // non-numeric key throws NumberFormatException.
            ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
        }
        return ids;
    }

    /**
     * 进度界面的显示参数：表单、自定义参数（jobFormInfo）、关闭回调，模态打开
     */
    public kd.bos.form.FormShowParameter getProgressView(java.util.Map<String, Object> jobFormInfo, String formId,
            kd.bos.form.CloseCallBack closeCallBack) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId(formId);
        // jobFormInfo becomes the page's custom params as given.
        parameter.setCustomParams(jobFormInfo);
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        return parameter;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static java.util.List<Long> jsonIds(java.util.Collection<Long> ids) {
        // Wraps the ids in a fastjson JSONArray and exposes it as List<Long> through a raw cast,
        // so the progress entry carries them as JSON arrays. The order is the collection's
        // iteration order at the time of the call.
        return (java.util.List) new com.alibaba.fastjson.JSONArray(new java.util.ArrayList<Object>(ids));
    }
}

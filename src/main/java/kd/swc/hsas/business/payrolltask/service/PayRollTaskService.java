/*
 * Holds the lookups and checks used while creating, copying and editing payroll calculation tasks.
 * Most methods query by entity name through SWCDataServiceHelper and return null on success, or an
 * error text or an error-field map otherwise. addPayrollTask checks four references, copies fields
 * from the form's task, derives dates, the calculation count and a CT number, then saves;
 * autoAddCalPerson adds calculation persons from the group's salary files under a mutex. Error
 * texts come from the two message-map methods and are looked up by field key elsewhere in the
 * class.
 */
package kd.swc.hsas.business.payrolltask.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * 薪资核算任务服务：新建、复制、修改核算任务时的取值与校验
 */
public class PayRollTaskService {

    private static final String TASK = "hsas_calpayrolltask";
    private static final String VIEW_PERM = "47150e89000000ac";

    public static PayRollTaskService createInstance() {
        return new PayRollTaskService();
    }

    public Long getFieldPkId(DynamicObject dyObj) {
        // Null-safe: a missing object yields null instead of throwing.
        return dyObj == null ? null : dyObj.getLong("id");
    }

    public Long getDyObjFieldId(DynamicObject dyObj, String field) {
        DynamicObject value = dyObj == null ? null : dyObj.getDynamicObject(field);
        // Returns the id of a referenced object, or null when the holder or the reference is
        // missing.
        return value == null ? null : value.getLong("id");
    }

    /**
     * 已保存的核算任务id，新建的为null
     */
    public Long getPkId(Object pkValue) {
        // Only null and a Long 0 count as unsaved; any other value is parsed from its string, so
        // "123" gives 123 and an Integer 0 gives 0.
        if (pkValue == null || Long.valueOf(0L).equals(pkValue)) {
            return null;
        }
        return Long.valueOf(String.valueOf(pkValue));
    }

    /**
     * 核算名单规则在期间结束日须有生效的版本
     *
     * @return 错误提示
     */
    public String checkCalListRuleV(Long calListRuleId, Date endDate) {
        // Passes when any version of the rule starts on or before endDate; the version's end is
        // not checked here.
        QFilter filter = new QFilter("boid", "=", calListRuleId).and(new QFilter("bsed", "<=", endDate));
        if (new SWCDataServiceHelper("hsas_callistrulev").isExists(filter)) {
            return null;
        }
        return ResManager.loadKDString("核算名单规则在所选期间无生效版本，请重新选择期间。", "PayRollTaskService_0", "swc-hsas-business");
    }

    /**
     * 计算规则版本须含至少一项实发项目
     */
    public boolean verifyHasPayoutItem(DynamicObject calRuleV) {
        // Only the presence of the payoutitem value is checked, not its content.
        return calRuleV != null && calRuleV.get("payoutitem") != null;
    }

    /**
     * 薪资组别在期间结束日须有生效版本，有则填入
     */
    public void verifyPayrollGrpV(IFormView view, Date endDate) {
        DynamicObject group = (DynamicObject) view.getModel().getValue("payrollgroup");
        // A missing group maps to 0, and a null or 0 version id both take the error path.
        Long versionId = group == null ? 0L : PayRollTaskHelper.queryCurrentTimePayRollGrpVId(group.getLong("id"), endDate);
        if (versionId == null || versionId == 0L) {
            // The isNew flag does not change the map, so any value gives the same message.
            view.showErrorNotification(getFieldErrMsgWhenSaveMap(true).get("payrollgroupv"));
            return;
        }
        // Set only when a version was found; on error the field keeps its previous value.
        view.getModel().setValue("payrollgroupv", versionId);
    }

    /**
     * 考勤取上个期间：同一期间类型中序号前一位的期间
     */
    public DynamicObject getAttDateRange(DynamicObject payrollSceneV, DynamicObject period, DynamicObject periodType) {
        if (period == null || periodType == null) {
            return null;
        }
        // The period is reloaded to read its seq; if it no longer exists there is no previous
        // period.
        DynamicObject current = new SWCDataServiceHelper("hsbp_calperiod").queryOne(period.getPkValue());
        if (current == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype.id", "=", periodType.getPkValue());
        // Previous period means seq minus one within the same period type: seq 5 looks up seq 4,
        // and seq 1 looks up seq 0.
        filter.and(new QFilter("seq", "=", current.getInt("seq") - 1));
        return new SWCDataServiceHelper("hsbp_calperiod").queryOne(new QFilter[] {filter});
    }

    /**
     * 默认名称：薪资组别名称 + 期间名称 + 第几次核算
     */
    public String getCalPayRollTaskDefaultName(DynamicObject task) {
        DynamicObject group = task.getDynamicObject("payrollgroup");
        DynamicObject period = task.getDynamicObject("period");
        if (group == null || period == null) {
            return "";
        }
        String calCount = task.getString("calcount");
        // With group "G", period "P" and calcount "2" the name is "GP" plus the localized count
        // suffix; an empty or null calcount leaves out the suffix.
        return group.getString("name") + period.getString("name") + (calCount == null || calCount.isEmpty() ? ""
                : String.format(Locale.ROOT, ResManager.loadKDString("第%s次", "PayRollTaskService_1", "swc-hsas-business"), calCount));
    }

    /**
     * 新建核算任务
     *
     * @return id、name；不能保存时为 isSaveErrorMark（要清空的字段）与 SaveErrorField（出错的字段）
     */
    public Map<String, String> addPayrollTask(DynamicObject task) {
        Map<String, String> result = new HashMap<>(4);
        // References are checked in this order and the first failure ends the method, with both
        // result keys naming that field.
        String[][] refs = {{"payrollgroup", "hsas_payrollgrp"}, {"payrollscene", "hsas_payrollscene"}, {"period", "hsbp_calperiod"},
            {"calrulev", "hsas_calrulev"}};
        for (String[] ref : refs) {
            DynamicObject value = task.getDynamicObject(ref[0]);
            DynamicObject row = value == null ? null : new SWCDataServiceHelper(ref[1]).queryOne(value.getPkValue());
            // An unselected reference, a missing row, or enable "0" all count as unusable.
            if (row == null || "0".equals(row.getString("enable"))) {
                result.put("isSaveErrorMark", ref[0]);
                result.put("SaveErrorField", ref[0]);
                return result;
            }
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(TASK);
        DynamicObject newTask = helper.generateEmptyDynamicObject();
        for (String field : new String[] {"name", "tasktype", "org", "payrollgroup", "payrollgroupv", "payrollscene", "payrollscenev", "period",
            "calrulev", "callistviewv", "isautoaddperson", "description"}) {
            // Fields absent from the source's entity type are skipped rather than failing.
            if (task.getDataEntityType().getProperty(field) != null) {
                newTask.set(field, task.get(field));
            }
        }
        DynamicObject period = task.getDynamicObject("period");
        // period is non-null here because the reference loop above already rejected a missing
        // period.
        newTask.set("startdate", period.getDate("startdate"));
        newTask.set("enddate", period.getDate("enddate"));
        // Computed before save, so the count covers only tasks already stored for this group,
        // scene and period.
        newTask.set("calcount", getCalCount(task));
        // The number starts at row count plus one and moves up past taken values: with 12 tasks
        // and CT00013 in use it becomes CT00014. The format pads to five digits and simply grows
        // beyond them.
        long seq = helper.count(new QFilter[0]) + 1L;
        while (helper.isExists(new QFilter("number", "=", String.format(Locale.ROOT, "CT%05d", seq)))) {
            seq++;
        }
        newTask.set("number", String.format(Locale.ROOT, "CT%05d", seq));
        newTask.set("taskstatus", CalPayrollTaskStateEnum.CREATE.getCode());
        // Uses newTask, which now holds the copied group and period and the computed calcount, so
        // the default name includes the count suffix.
        if (newTask.getString("name") == null || newTask.getString("name").isEmpty()) {
            newTask.set("name", getCalPayRollTaskDefaultName(newTask));
        }
        Object id = helper.saveOne(newTask);
        result.put("id", String.valueOf(id));
        result.put("name", newTask.getString("name"));
        return result;
    }

    /**
     * 自动添加核算人员：薪资组别下的在用薪资档案，已在任务中的跳过
     *
     * @return 不能添加时的原因代码
     */
    public String autoAddCalPerson(Long calTaskId) {
        // A missing task or one without a group returns null, the same as success.
        DynamicObject task = new SWCDataServiceHelper(TASK).queryOne(calTaskId);
        if (task == null || task.getDynamicObject("payrollgroup") == null) {
            return null;
        }
        String lockKey = TASK + "/" + calTaskId + "/addcalperson";
        // If another call holds the lock for this task, "1" is returned and nothing is added.
        if (!kd.bos.host.Mutexes.lock(lockKey, String.valueOf(calTaskId))) {
            return "1";
        }
        try {
            SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
            QFilter fileFilter = new QFilter("payrollgroup.id", "=", task.getDynamicObject("payrollgroup").getPkValue());
            // Salary files with status "0" are excluded.
            fileFilter.and(new QFilter("status", "!=", "0"));
            for (DynamicObject file : new SWCDataServiceHelper("hsas_salaryfile").query(new QFilter[] {fileFilter})) {
                QFilter exists = new QFilter("caltask.id", "=", calTaskId).and(new QFilter("salaryfile.id", "=", file.getPkValue()));
                // Files already linked to this task are skipped, so repeated runs add no
                // duplicates.
                if (personHelper.isExists(exists)) {
                    continue;
                }
                DynamicObject person = personHelper.generateEmptyDynamicObject();
                person.set("caltask", task);
                person.set("salaryfile", file);
                person.set("calmainid", 0L);
                person.set("calstatus", CalStateEnum.UNCAL.getCode());
                personHelper.saveOne(person);
            }
            // The task status is refreshed only after all new persons are saved.
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        } finally {
            // Released in finally so a failed save does not leave the task locked.
            kd.bos.host.Mutexes.release(lockKey);
        }
        return null;
    }

    /**
     * 期间类型须可用；可用时记下，期间F7按它过滤
     *
     * @return 不可用
     */
    public boolean checkPeriodTypeInfoAndSetFilterForPeriod(AbstractFormPlugin plugin, Long periodTypeId) {
        DynamicObject periodType = periodTypeId == null ? null : new SWCDataServiceHelper("hsbp_periodtype").queryOne(periodTypeId);
        // Null, 0 and a disabled type are rejected; an id with no matching row passes this check.
        if (periodTypeId == null || periodTypeId == 0L || (periodType != null && "0".equals(periodType.getString("enable")))) {
            plugin.getView().showErrorNotification(getFieldErrMsgWhenCopyMap().get("periodtype.id"));
            return true;
        }
        // The accepted type id is kept in the page cache as a string.
        plugin.getView().getPageCache().put("periodtype", String.valueOf(periodTypeId));
        // 期间F7按期间类型过滤
        kd.bos.form.field.BasedataEdit period = plugin.getView().getControl("period");
        if (period != null) {
            period.addBeforeF7SelectListener(evt -> evt.addCustomQFilter(new QFilter("periodtype.id", "=", periodTypeId)));
        }
        return false;
    }

    /**
     * 薪资组别在生效日的核算场景列表（F7）
     */
    public ListShowParameter getPayRollGroupEntityInfoShowParameter(long payRollGrpId, Date effectDate) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("hsas_payrollscenef7");
        parameter.setLookUp(true);
        parameter.setMultiSelect(false);
        parameter.setCustomParam("payRollGrpId", payRollGrpId);
        parameter.setCustomParam("effectDate", effectDate);
        // 生效日的薪资组别版本：列表插件按界面的生效日期改写此过滤条件
        parameter.setListFilterParameter(new ListFilterParameter(new QFilter("payrollgroupv", "=",
            PayRollTaskHelper.queryCurrentTimePayRollGrpVId(payRollGrpId, effectDate)), null));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /**
     * 所选薪资组别版本中的核算场景：取场景、场景版本、组别版本、期间类型与核算名单视图
     *
     * @return 错误提示列表，或字段与id
     */
    public static Object checkAndGetPayRollGroupInfo(Long groupSceneId) {
        // Returns a List of error texts when no scene version is found, otherwise a Map of field
        // to id, so callers must check the result type.
        DynamicObject groupScene = new SWCDataServiceHelper("hsas_payrollscenef7").queryOne(groupSceneId);
        List<String> errors = new ArrayList<>(2);
        DynamicObject sceneV = groupScene == null ? null : groupScene.getDynamicObject("payrollscenev");
        if (sceneV == null) {
            errors.add(getFieldErrMsgWhenSaveMap(true).get("payrollscene"));
            return errors;
        }
        Map<String, Long> result = new HashMap<>(8);
        result.put("payrollscene", sceneV.getLong("boid"));
        result.put("payrollscenev", sceneV.getLong("id"));
        // Dotted keys read the id of a referenced object straight from the loaded row.
        result.put("payrollgroupv", groupScene.getLong("payrollgroupv.id"));
        result.put("periodtype", sceneV.getLong("periodtype.id"));
        // callistviewv is put into the map only when the scene version has one, so callers must
        // allow it to be absent.
        if (sceneV.getDynamicObject("callistviewv") != null) {
            result.put("callistviewv", sceneV.getLong("callistviewv.id"));
        }
        return result;
    }

    /**
     * 名称重复时的字段提示
     */
    public static Map<String, Object> checkFieldsMustInput(String taskName) {
        Map<String, Object> result = new HashMap<>(2);
        // The duplicate name is put into the localized text; the same message goes into both the
        // field tip and errMsg.
        String msg = String.format(ResManager.loadKDString("名称“%s”已存在，请修改。", "PayRollTaskService_2", "swc-hsas-business"), taskName);
        result.put("FieldTip", new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.others, "name", msg));
        result.put("errMsg", msg);
        return result;
    }

    /**
     * 保存失败时各字段的提示
     */
    public static Map<String, String> getFieldErrMsgWhenSaveMap(boolean isNew) {
        Map<String, String> map = new HashMap<>(8);
        map.put("payrollgroup", ResManager.loadKDString("薪资组别已禁用或已删除，请重新选择。", "PayRollTaskService_3", "swc-hsas-business"));
        map.put("payrollgroupv", ResManager.loadKDString("薪资组别在所选期间无生效版本，请重新选择。", "PayRollTaskService_4", "swc-hsas-business"));
        map.put("payrollscene", ResManager.loadKDString("核算场景已禁用或已删除，请重新选择。", "PayRollTaskService_5", "swc-hsas-business"));
        map.put("period", ResManager.loadKDString("期间已禁用或已删除，请重新选择。", "PayRollTaskService_6", "swc-hsas-business"));
        map.put("calrulev", ResManager.loadKDString("计算规则版本已禁用或已删除，请重新选择。", "PayRollTaskService_7", "swc-hsas-business"));
        return map;
    }

    /**
     * 复制时各字段失效的提示
     */
    public Map<String, String> getFieldErrMsgWhenCopyMap() {
        Map<String, String> map = new HashMap<>(16);
        String text = ResManager.loadKDString("复制的核算任务中“%s”已失效，请重新选择。", "PayRollTaskService_8", "swc-hsas-business");
        // Keys are property paths such as "periodtype.id", the same keys other methods look up;
        // both list-view keys share one label.
        String[][] names = {{"payrollgroup.id", "薪资组别"}, {"payrollgroupv.id", "薪资组别版本"}, {"payrollscene.id", "核算场景"},
            {"payrollscenev.id", "核算场景版本"}, {"calrule.id", "计算规则"}, {"periodtype.id", "期间类型"}, {"callistrule.id", "核算名单规则"},
            {"callistviewingroup", "核算名单视图"}, {"callistviewinscene", "核算名单视图"}};
        for (String[] name : names) {
            map.put(name[0], String.format(text, name[1]));
        }
        return map;
    }

    /**
     * 按组织权限过滤
     */
    public static void setOrgAuthorFilter(List<QFilter> filters) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", TASK, VIEW_PERM);
        // Users with all-org permission get no org filter; otherwise only tasks of permitted orgs
        // match.
        if (!permOrgs.hasAllOrgPerm()) {
            filters.add(new QFilter("org.id", "in", permOrgs.getHasPermOrgs()));
        }
    }

    /**
     * 当前用户对已保存的核算任务是否有数据权限
     */
    public static boolean checkDataPermission(Object pkValue, String operateKey) {
        // Unsaved tasks always pass.
        if (pkValue == null || Long.valueOf(0L).equals(pkValue)) {
            return true;
        }
        List<QFilter> rules = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", TASK, VIEW_PERM);
        // A null rule list denies access; an empty one leaves only the existence check by id.
        if (rules == null) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", pkValue);
        // Every rule is ANDed onto the id filter, so the task must satisfy all of them.
        rules.forEach(filter::and);
        return new SWCDataServiceHelper(TASK).isExists(filter);
    }

    /**
     * 复制来源中依次失效的字段
     *
     * @return 第一个失效字段的序号，都有效时为-1
     */
    public int checkFieldValid(List<String> orderFieldList, DynamicObject task) {
        for (int i = 0; i < orderFieldList.size(); i++) {
            // Each entry must contain '.', and the part before it is the property read:
            // "payrollgroup.id" reads "payrollgroup".
            String prop = orderFieldList.get(i).substring(0, orderFieldList.get(i).indexOf('.'));
            DynamicObject value = task.getDynamicObject(prop);
            // An empty reference counts as valid; only a loaded value with enable "0" fails.
            if (value != null && "0".equals(value.getString("enable"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 核算名单视图失效时的序号（排在前面的字段之后），有效时为-1
     */
    public int checkCalListViewValid(DynamicObject task, int offset) {
        DynamicObject view = task.getDynamicObject("callistviewv");
        // The caller's offset is returned on failure so the list view ranks after the fields
        // checked by checkFieldValid.
        return view != null && "0".equals(view.getString("enable")) ? offset : -1;
    }

    public String getPayRollGrpSceneAndPeriodKey(DynamicObject task) {
        Long group = getDyObjFieldId(task, "payrollgroup");
        Long scene = getDyObjFieldId(task, "payrollscene");
        Long period = getDyObjFieldId(task, "period");
        // Builds group_scene_period from the three ids, such as "1_2_3", or null if any is
        // missing.
        return group == null || scene == null || period == null ? null : group + "_" + scene + "_" + period;
    }

    /**
     * 同一薪资组别、核算场景与期间的第几次核算
     */
    public String getCalCount(DynamicObject task) {
        if (getPayRollGrpSceneAndPeriodKey(task) == null) {
            return null;
        }
        QFilter filter = new QFilter("payrollgroup.id", "=", getDyObjFieldId(task, "payrollgroup"));
        filter.and(new QFilter("payrollscene.id", "=", getDyObjFieldId(task, "payrollscene")));
        filter.and(new QFilter("period.id", "=", getDyObjFieldId(task, "period")));
        Object pk = task.getPkValue();
        // When editing a saved task, the task itself is excluded, so two other matching tasks give
        // "3".
        if (pk != null && !Long.valueOf(0L).equals(pk)) {
            filter.and(new QFilter("id", "!=", pk));
        }
        return String.valueOf(new SWCDataServiceHelper(TASK).count(new QFilter[] {filter}) + 1);
    }

    /**
     * 按期间填起止日期与支付日期，计算规则取期间结束日生效的版本
     */
    public void setDateAboutPeriodAndCalRuleV(IFormView view, DynamicObject period, Long calRuleId) {
        // period must be non-null; all three dates are copied from it.
        view.getModel().setValue("startdate", period.getDate("startdate"));
        view.getModel().setValue("enddate", period.getDate("enddate"));
        view.getModel().setValue("paydate", period.getDate("paydate"));
        if (calRuleId != null && calRuleId != 0L) {
            DynamicObject[] versions = PayRollTaskHelper.queryCalRuleVersionArr(calRuleId, period.getDate("enddate"));
            // The first version from the helper is used, or the field is cleared when none is
            // current at the end date.
            view.getModel().setValue("calrulev", versions.length == 0 ? null : versions[0].getPkValue());
        }
    }

    /**
     * 计算规则版本更换后，原版本下的覆盖数据是否要清除；要清除的项目记入缓存
     */
    public boolean checkResultCoverChanged(long calTaskId, long calRuleVid) {
        // Matches covers of this task saved under any rule version other than the new one.
        QFilter filter = new QFilter("caltask.id", "=", calTaskId).and(new QFilter("calrulev.id", "!=", calRuleVid));
        List<Long> itemIds = new ArrayList<>(10);
        for (DynamicObject cover : new SWCDataServiceHelper("hsas_itemcover").queryOriginalArray("id,salaryitem.id", new QFilter[] {filter})) {
            itemIds.add(cover.getLong("salaryitem.id"));
        }
        if (itemIds.isEmpty()) {
            return false;
        }
        // The item ids are stored under task-specific cache keys for a later step;
        // deleteItemCoverData removes covers for such items.
        SWCAppCache.get(String.format(Locale.ROOT, "cal_task_check_value_cache_key_%s", calTaskId))
                .put(String.format(Locale.ROOT, "cal_task_check_cache_key_%s", calTaskId), itemIds);
        return true;
    }

    public void deleteItemCoverData(long calTaskId, List<Long> itemIds) {
        QFilter filter = new QFilter("caltask.id", "=", calTaskId).and(new QFilter("salaryitem.id", "in", itemIds));
        new SWCDataServiceHelper("hsas_itemcover").deleteByFilter(new QFilter[] {filter});
    }

    /**
     * 已审核、审批中或已审批的核算任务不能修改
     */
    public String checkAllowModified(Long calTaskId, String taskStatus) {
        CalPayrollTaskStateEnum state = CalPayrollTaskStateEnum.getCalTaskState(taskStatus);
        // Only these three states block changes; any other state, including one the enum cannot
        // resolve, is allowed.
        if (state == CalPayrollTaskStateEnum.AUDIT || state == CalPayrollTaskStateEnum.APPROVALEDING || state == CalPayrollTaskStateEnum.APPROVALED) {
            return ResManager.loadKDString("核算任务已审核或已审批，无法修改。", "PayRollTaskService_9", "swc-hsas-business");
        }
        return null;
    }
}

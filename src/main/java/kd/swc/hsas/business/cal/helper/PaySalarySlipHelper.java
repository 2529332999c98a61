/*
 * Releases and recovers salary slips by changing the salarystatus of calculation person records,
 * and supplies the filters and modal forms the release flow uses. Release reads each task's
 * release timing from its scene version and builds a filter per task from that timing. It adds the
 * user's data-permission rules and updates the matching records. Recovery does the same for
 * records already released. The view-choice form methods work on its radiogroupfield and
 * salaryview fields.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.ReleaseSalarySlipEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;

/**
 * 工资条发布与回收帮助类
 */
public class PaySalarySlipHelper {

    /**
     * 已发放的支付状态
     */
    private static final String PAY_STATE_PAID = kd.swc.hsbp.common.enums.PayStateEnum.PAID.getCode();

    /**
     * 各核算任务的工资条发布时点（核算场景版本上设置），未设置的任务不在结果中
     */
    public static Map<Long, ReleaseSalarySlipEnum> getReleaseSalarySlip(List<Long> calTaskIds) {
        Map<Long, ReleaseSalarySlipEnum> result = new HashMap<>(16);
        // Tasks whose scene version holds no recognised code are left out, so release skips them.
        for (DynamicObject task : new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalArray("id,payrollscenev.releasesalaryslip",
                new QFilter[] {new QFilter("id", "in", calTaskIds)})) {
            ReleaseSalarySlipEnum releaseEnum = ReleaseSalarySlipEnum.getByCode(task.getString("payrollscenev.releasesalaryslip"));
            if (releaseEnum != null) {
                result.put(task.getLong("id"), releaseEnum);
            }
        }
        return result;
    }

    /**
     * 发布工资条权限的数据规则，没有权限时过滤出空
     */
    public static List<QFilter> getPermFilter() {
        // The rules come from the create-salary permission on hsas_calperson.
        List<QFilter> filters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson",
                CalPersonOperationEnum.OP_CREATESALARY.getPermission());
        if (filters == null) {
            // A null rule list is replaced by the single condition 1 != 1. That condition filters
            // out every record, so a user with no rules reaches none.
            filters = new ArrayList<>(1);
            filters.add(new QFilter("1", "!=", 1));
        }
        return filters;
    }

    public static QFilter getCanReleaseSalaryCalPersonFilter(ReleaseSalarySlipEnum releaseSalarySlipEnum) {
        // A record qualifies when its calculation status is one the timing allows and it is not
        // already released. Releasing a second time therefore changes nothing.
        QFilter filter = new QFilter("calstatus", "in", Arrays.asList(releaseSalarySlipEnum.getCalStates()));
        filter.and(new QFilter("salarystatus", "!=", ReleaseStateEnum.RELEASED.getCode()));
        return filter;
    }

    public static QFilter getCanReleaseSalaryCalPersonSalaryStatusUnPayFilter() {
        // The unpaid and paid filters split records on paystatus against the paid code, which is
        // read once into PAY_STATE_PAID.
        return new QFilter("paystatus", "!=", PAY_STATE_PAID);
    }

    public static QFilter getCanReleaseSalaryCalPersonSalaryStatusPayedFilter() {
        return new QFilter("paystatus", "=", PAY_STATE_PAID);
    }

    public static QFilter[] getQFilterArray(QFilter[] filters, List<QFilter> permFilters) {
        // Copies the base filters and appends the permission filters, leaving both inputs
        // unchanged.
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        all.addAll(permFilters);
        return all.toArray(new QFilter[0]);
    }

    /**
     * 部分核算记录可发布时的确认页面
     */
    public static FormShowParameter getPaySalConfirm(int unPayCount, int payedCount, int totalCount, String source, int taskCount) {
        // The form reads these counts by the parameter names set here, so the names must match
        // what hsas_paysalconfirm expects.
        FormShowParameter parameter = modal("hsas_paysalconfirm");
        parameter.setCustomParam("unPayCount", unPayCount);
        parameter.setCustomParam("payedCount", payedCount);
        parameter.setCustomParam("calPersonTotalCount", totalCount);
        parameter.setCustomParam("source", source);
        parameter.setCustomParam("payRollTaskCount", taskCount);
        return parameter;
    }

    /**
     * 选择工资条视图并发布的页面
     */
    public static FormShowParameter getReleaseSalaryViewForm(int unPayCount, int payedCount) {
        FormShowParameter parameter = modal("hsas_releasesalaryview");
        parameter.setCustomParam("unPayCount", unPayCount);
        parameter.setCustomParam("payedCount", payedCount);
        return parameter;
    }

    /**
     * 核算任务所属组织的默认工资条视图
     */
    public static Long getDefaultSalarySlipView(Long calTaskId, List<Long> orgIds) {
        // Only the isdefault flag and the optional org list are applied. With a null or empty
        // list, a default view of any org may be returned.
        QFilter filter = new QFilter("isdefault", "=", Boolean.TRUE);
        if (orgIds != null && !orgIds.isEmpty()) {
            filter.and(new QFilter("org.id", "in", orgIds));
        }
        DynamicObject view = new SWCDataServiceHelper("hsas_salaryslipview").queryOriginalOne("id", new QFilter[] {filter});
        return view == null ? null : view.getLong("id");
    }

    /**
     * 发布工资条：核算任务中可发布的核算记录置为已发布
     *
     * @return 是否有核算记录发布
     */
    public static boolean releaseSalarySlip(IFormView view, CalSalarySlipViewDTO salarySlipView, List<Long> calTaskIds, List<Long> calPersonIds,
            Boolean isUseOldView, Boolean isAuto, Boolean isAsync) {
        // Tasks missing from the timing map are never touched. For each remaining task, its
        // records, optionally narrowed to calPersonIds, are filtered by the task's timing and the
        // permission rules. A null calPersonIds means every record of the task.
        Map<Long, ReleaseSalarySlipEnum> releaseMap = getReleaseSalarySlip(calTaskIds);
        int count = 0;
        for (Map.Entry<Long, ReleaseSalarySlipEnum> entry : releaseMap.entrySet()) {
            QFilter filter = new QFilter("caltask.id", "=", entry.getKey());
            if (calPersonIds != null) {
                filter.and(new QFilter("id", "in", calPersonIds));
            }
            count += setSalaryStatus(getQFilterArray(new QFilter[] {filter, getCanReleaseSalaryCalPersonFilter(entry.getValue())}, getPermFilter()),
                    ReleaseStateEnum.RELEASED);
        }
        // The result is true if at least one record changed. For example, two tasks updating 0 and
        // 3 records give true.
        return count > 0;
    }

    /**
     * 回收工资条：已发布的核算记录置为已回收
     */
    public static void recoverSalarySlip(List<Long> calTaskIds, List<Long> calPersonIds) {
        // Only records currently released move to recovered; records never released keep their
        // status.
        QFilter filter = new QFilter("caltask.id", "in", calTaskIds);
        filter.and(new QFilter("salarystatus", "=", ReleaseStateEnum.RELEASED.getCode()));
        if (calPersonIds != null) {
            filter.and(new QFilter("id", "in", calPersonIds));
        }
        setSalaryStatus(getQFilterArray(new QFilter[] {filter}, getPermFilter()), ReleaseStateEnum.RECOVERED);
    }

    /**
     * Loads every matching record, sets the code and writes them all back in one update. The
     * returned count is the number loaded, so no match gives 0.
     */
    private static int setSalaryStatus(QFilter[] filters, ReleaseStateEnum state) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersons = helper.query(filters);
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("salarystatus", state.getCode());
        }
        helper.update(calPersons);
        return calPersons.length;
    }

    private static FormShowParameter modal(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /**
     * 显示方案变化：清空方案时只能沿用原方案
     */
    public static void setSalaryViewValue(IFormView view, IDataModel model, DynamicObject salaryView) {
        // With no view chosen, option 2 is forced and the radio group disabled; once a view is
        // picked the group is enabled again.
        if (salaryView == null) {
            model.setValue("radiogroupfield", "2");
        }
        view.setEnable(salaryView != null, "radiogroupfield");
    }

    /**
     * 发布前校验：选择使用新显示方案时必须有显示方案
     */
    public static boolean checkValue(IDataModel model, IFormView view) {
        DynamicObject data = model.getDataEntity();
        // Option 1 without a chosen view is rejected with a tip, and false stops the release.
        if ("1".equals(data.getString("radiogroupfield")) && data.getDynamicObject("salaryview") == null) {
            view.showTipNotification(ResManager.loadKDString("请选择工资条显示方案。", "PaySalarySlipHelper_0", "swc-hsas-business"));
            return false;
        }
        return true;
    }

    public static CalSalarySlipViewDTO getCalSalarySlipViewDTO(DynamicObject data) {
        CalSalarySlipViewDTO dto = new CalSalarySlipViewDTO();
        DynamicObject salaryView = data.getDynamicObject("salaryview");
        // The cast expects the view's primary key to be a Long.
        dto.setSalarySlipViewId(salaryView == null ? null : (Long) salaryView.getPkValue());
        return dto;
    }
}

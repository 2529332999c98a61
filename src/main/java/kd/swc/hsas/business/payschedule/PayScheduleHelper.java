/*
 * Form-side helpers for the pay schedule page and its message configuration. They reset and enable
 * the payroll group version when the group changes. They trim message receivers to the current
 * row's collaborators and open the message setup dialog with a close callback. They restrict the
 * scene F7 to the chosen group's scenes, set status, finish time and marker on schedules in
 * memory, list one year of a work plan's calendar days, and drop the cached tree node. Most
 * methods work on the passed view or model directly.
 */
package kd.swc.hsas.business.payschedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.PayScheduleStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 薪资日程帮助类
 */
public class PayScheduleHelper {

    /** 薪资日程树节点的应用缓存 */
    private static final String CACHE_REGION = "hsas_payschedule";
    /**
     * Key of the tree node entry inside the CACHE_REGION cache.
     */
    private static final String CACHE_TREE_NODE = "payschedule_treenode";

    /**
     * 切换薪资核算组：清空核算组版本（其变更再清空场景、期间类型和频度），有核算组时才可选版本
     */
    public static void changePayRollGrp(ChangeData[] changeSets, IFormView view, IDataModel model) {
        // With no change data there is nothing to reset.
        if (changeSets == null || changeSets.length == 0) {
            return;
        }
        model.setValue("payrollgrpv", null);
        // The version field is editable only when the new group value is non-null; clearing the
        // group disables it.
        view.setEnable(changeSets[0].getNewValue() != null, "payrollgrpv");
    }

    /**
     * 协作人变更后，消息配置的接收人只保留仍是协作人的用户
     */
    public static void setEntryByTrackersChanged(IFormView view, boolean isChanged, String subEntryKey) {
        IDataModel model = view.getModel();
        // A negative index means no entry row is selected, so there are no collaborators to
        // compare against.
        int row = model.getEntryCurrentRowIndex("entryentity");
        if (!isChanged || row < 0) {
            return;
        }
        // A set gives constant-time membership checks for each receiver below.
        Set<Long> trackers = new HashSet<>();
        DynamicObjectCollection trackerColl = model.getEntryEntity("entryentity").get(row).getDynamicObjectCollection("tracker");
        for (DynamicObject tracker : trackerColl) {
            trackers.add(tracker.getLong("fbasedataid_id"));
        }
        DynamicObjectCollection subEntry = model.getEntryEntity(subEntryKey);
        for (int i = 0; i < subEntry.size(); i++) {
            List<Long> receivers = new ArrayList<>();
            DynamicObjectCollection receiverColl = subEntry.get(i).getDynamicObjectCollection("receiver");
            if (receiverColl != null) {
                for (DynamicObject receiver : receiverColl) {
                    if (trackers.contains(receiver.getLong("fbasedataid_id"))) {
                        receivers.add(receiver.getLong("fbasedataid_id"));
                    }
                }
            }
            // Every sub-entry row's receivers are replaced with the filtered array. A row whose
            // receivers are all no longer collaborators ends up with an empty array.
            model.setValue("receiver", receivers.toArray(), i);
        }
    }

    /**
     * 打开日程消息配置（A 编辑，C 查看），关闭时返回 {entry_data, data_change}
     */
    public static void showMsgCfg(DynamicObjectCollection subEntry, List<Long> trackerIds, String status, IFormView view,
        String pluginName) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_payschmsgcfg");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("trackers", trackerIds);
        parameter.setCustomParam("status", status);
        parameter.setCustomParam("entry_data", subEntry);
        // The plugin named by pluginName gets the close event with action id "action_msgcfg", so
        // its callback handler must check that id.
        parameter.setCloseCallBack(new CloseCallBack(pluginName, "action_msgcfg"));
        view.showForm(parameter);
    }

    /**
     * 薪资场景F7：只列出所选核算组（版本）下的场景
     */
    public static void clickPayrollSceneF7(BeforeF7SelectEvent event, IDataModel model) {
        // The version takes precedence, and the group is the fallback when no version is chosen.
        DynamicObject payrollGrp = (DynamicObject) model.getValue("payrollgrpv");
        if (payrollGrp == null) {
            payrollGrp = (DynamicObject) model.getValue("payrollgrp");
        }
        List<Long> sceneIds = new ArrayList<>();
        if (payrollGrp != null) {
            DynamicObject grp = new SWCDataServiceHelper("hsas_payrollgrp").queryOne(payrollGrp.getPkValue());
            if (grp != null) {
                for (DynamicObject scene : grp.getDynamicObjectCollection("payrollsceneentry")) {
                    sceneIds.add(scene.getLong("payrollscene.id"));
                }
            }
        }
        // The filter is added even when sceneIds is empty, which happens when no group is set or
        // the group row is not found.
        event.addCustomQFilter(new QFilter("id", "in", sceneIds));
    }

    /**
     * 标记日程状态（只改内存中的数据，由调用方保存）：完成时记录标记人和完成时间，结束日期已过的记为逾期完成
     */
    public static void markPayScheduleStatus(String markOp, DynamicObject[] paySchedules) {
        // One timestamp serves the whole batch, so all schedules marked finished share the same
        // finish time.
        Date now = new Date();
        for (DynamicObject paySchedule : paySchedules) {
            switch (markOp) {
                case "donothing_unstarted":
                    paySchedule.set("schedulestatus", PayScheduleStatusEnum.UNSTARTED.getCode());
                    paySchedule.set("finishtime", null);
                    break;
                case "donothing_processing":
                    paySchedule.set("schedulestatus", PayScheduleStatusEnum.PROCESSING.getCode());
                    paySchedule.set("finishtime", null);
                    break;
                case "donothing_finished":
                    Date endDate = paySchedule.getDate("enddate");
                    // A schedule with no end date is never overdue. Otherwise it counts as overdue
                    // when SWCDateTimeUtils.dayAfter(now, endDate) holds.
                    boolean overdue = endDate != null && SWCDateTimeUtils.dayAfter(now, endDate);
                    paySchedule.set("schedulestatus", overdue ? PayScheduleStatusEnum.OVERDUE_FINISHED.getCode()
                        : PayScheduleStatusEnum.FINISHED.getCode());
                    paySchedule.set("finishtime", now);
                    break;
                default:
                    // Unknown operations skip the markuser step, so those objects are left
                    // untouched.
                    continue;
            }
            // The marker is recorded for all three known operations, including the resets to
            // unstarted or processing.
            paySchedule.set("markuser", RequestContext.get().getCurrUserId());
        }
    }

    /**
     * 工作计划在一年内的工作日历（hrcs_workcalendardate 的行：plan, date, datetype 1 工作日 2 休息日）
     *
     * @return 每天一项 {date: yyyy-MM-dd, datetype}
     */
    public static List<Map<String, String>> getWorkCalendar(long workPlanId, int year) {
        List<Map<String, String>> calendar = new ArrayList<>();
        // An id of 0 is treated as no plan, so an empty list is returned without querying.
        if (workPlanId == 0L) {
            return calendar;
        }
        QFilter filter = new QFilter("plan", "=", workPlanId);
        // All days of the plan are fetched sorted by date, and the year filter is applied in
        // memory, so the result stays in date order.
        for (DynamicObject day : new SWCDataServiceHelper("hrcs_workcalendardate").query("date,datetype", filter.toArray(), "date")) {
            if (SWCDateTimeUtils.getYear(day.getDate("date")) == year) {
                Map<String, String> item = new HashMap<>(2);
                item.put("date", SWCDateTimeUtils.format(day.getDate("date"), "yyyy-MM-dd"));
                item.put("datetype", day.getString("datetype"));
                calendar.add(item);
            }
        }
        return calendar;
    }

    /**
     * 新建日程后清除缓存的日程树节点
     */
    public static void clearTreeNodeInCache() {
        // Removing the entry makes the next reader of this key find no cached tree node.
        SWCAppCache.get(CACHE_REGION).remove(CACHE_TREE_NODE);
    }
}

/*
 * Supports payroll approval bills. It collects the payroll groups and period names of the
 * calculation tasks a bill covers, and writes task and group ids into the bill's multi-select
 * base-data fields. It also builds a default bill name, maps calculation persons to pay detail
 * ids, and checks payroll-group permission per bill. The two group-string methods produce the
 * comma-joined id form that setCalTasks and setPayRollGroups split apart again.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.LinkedHashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class HSASCalApproveBillHelper {

    /**
     * 核算任务的薪资组别id，逗号分隔、不重复
     */
    public static String getPayRollGroupStr(List<CalPayRollTask> calPayRollTasks) {
        // Duplicates are dropped by list lookup while first-seen order is kept. Unlike
        // getPayRollGroupStrByTaskId, no group id is filtered out here.
        List<Long> taskIds = new ArrayList<>(calPayRollTasks.size());
        calPayRollTasks.forEach(task -> taskIds.add(task.getCalPayRollTaskId()));
        List<Long> groupIds = new ArrayList<>(taskIds.size());
        for (DynamicObject task : new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalArray("id,payrollgroup.id",
                new QFilter[] {new QFilter("id", "in", taskIds)})) {
            if (!groupIds.contains(task.getLong("payrollgroup.id"))) {
                groupIds.add(task.getLong("payrollgroup.id"));
            }
        }
        StringJoiner joiner = new StringJoiner(",");
        groupIds.forEach(id -> joiner.add(String.valueOf(id)));
        return joiner.toString();
    }

    /**
     * 默认审批单名称：组织名 + 日期 + 薪资审批单
     */
    public String createDefaultBillName(String orgName, Date date) {
        // A null org name renders as empty text, so the name then starts with the date.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(date);
        return MessageFormat.format(ResManager.loadKDString("{0}{1}薪资审批单", "HSASCalApproveBillHelper_0", "swc-hsas-business"),
            orgName == null ? "" : orgName, day);
    }

    /**
     * 按逗号分隔的核算任务id设置审批单的核算任务（多选基础资料）
     */
    public static void setCalTasks(DynamicObject approveBill, String calTaskIds) {
        setMulBaseData(approveBill, "caltasks", "hsas_calpayrolltask", calTaskIds);
    }

    /**
     * 核算任务的薪资核算组，去重后以逗号连接
     */
    public static String getPayRollGroupStrByTaskId(Set<Long> calTaskIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject[] tasks = helper.query("id,payrollgroup.id", new QFilter[]{new QFilter("id", "in", calTaskIds)});
        // A LinkedHashSet removes duplicates in first-seen order, and group id 0 is skipped. For
        // example, tasks with groups 5, 0, 5 and 7 give "5,7".
        Set<Long> groupIds = new LinkedHashSet<>(tasks.length);
        for (DynamicObject task : tasks) {
            long groupId = task.getLong("payrollgroup.id");
            if (groupId != 0L) {
                groupIds.add(groupId);
            }
        }
        StringJoiner joiner = new StringJoiner(",");
        groupIds.forEach(id -> joiner.add(String.valueOf(id)));
        return joiner.toString();
    }

    public static void setPayRollGroups(DynamicObject approveBill, String payRollGroupIds) {
        setMulBaseData(approveBill, "payrollgroups", "hsas_payrollgrp", payRollGroupIds);
    }

    /**
     * 设置完表头后，按核算任务补充期间信息
     */
    public void afterSetBillData(DynamicObject approveBill, List<Long> calTaskIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject[] tasks = helper.query("id,period.name", new QFilter[]{new QFilter("id", "in", calTaskIds)});
        // Period names are de-duplicated in task order and null names skipped. With no matching
        // tasks, calperiods becomes an empty string.
        Set<String> periods = new LinkedHashSet<>(tasks.length);
        for (DynamicObject task : tasks) {
            String period = task.getString("period.name");
            if (period != null) {
                periods.add(period);
            }
        }
        approveBill.set("calperiods", String.join(",", periods));
    }

    private static void setMulBaseData(DynamicObject bill, String field, String entity, String ids) {
        // Existing rows are cleared first, so null or blank ids empty the field rather than
        // keeping old values.
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(field);
        rows.clear();
        if (ids == null || ids.trim().isEmpty()) {
            return;
        }
        // Each piece is trimmed and parsed as a Long. A non-numeric or empty piece, such as the
        // middle of "1,,2", throws NumberFormatException.
        for (String id : ids.split(",")) {
            // Each row carries a reference object holding only the primary key, plus the raw id in
            // fbasedataid_id.
            DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            ref.setPkValue(Long.valueOf(id.trim()));
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("fbasedataid", ref);
            row.set("fbasedataid_id", Long.valueOf(id.trim()));
            rows.add(row);
        }
    }

    /**
     * 各核算人员的发放明细id
     */
    public static Map<Long, Set<Long>> queryPayDetails(Set<Long> calPersonIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObject[] payDetails = helper.query("id,calpersonid", new QFilter[]{new QFilter("calpersonid", "in", calPersonIds)});
        // Persons without pay details are absent from the map, and each set keeps the query's
        // order.
        Map<Long, Set<Long>> result = new HashMap<>(calPersonIds.size());
        for (DynamicObject payDetail : payDetails) {
            result.computeIfAbsent(payDetail.getLong("calpersonid"), k -> new LinkedHashSet<>()).add(payDetail.getLong("id"));
        }
        return result;
    }

    /**
     * 审批单的薪资核算组权限：对全部核算组有权时返回null，否则返回 审批单id -> 是否对其全部核算组有权
     */
    public static Map<Long, Boolean> validateGrpPerm(String permItemId, List<Long> approveBillIds) {
        HasPermOrgResult permGroups = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_payrollgrp", permItemId);
        // A null result means every group is permitted, so callers must check for null before
        // reading the map.
        if (permGroups.hasAllOrgPerm()) {
            return null;
        }
        Set<Long> grantedGroups = new LinkedHashSet<>(permGroups.getHasPermOrgs());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        Map<Long, Boolean> result = new HashMap<>(approveBillIds.size());
        for (Long billId : approveBillIds) {
            DynamicObject bill = helper.queryOne(billId);
            // A bill that no longer exists, or has no groups, counts as permitted. Otherwise a
            // single ungranted group makes the result false.
            boolean permitted = true;
            if (bill != null) {
                for (DynamicObject group : bill.getDynamicObjectCollection("payrollgroups")) {
                    permitted &= grantedGroups.contains(group.getLong("fbasedataid_id"));
                }
            }
            result.put(billId, permitted);
        }
        return result;
    }
}

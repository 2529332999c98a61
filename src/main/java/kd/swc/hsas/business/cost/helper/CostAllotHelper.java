/*
 * Queries used for cost allocation on a payroll calculation task: the task's cost adapter, a
 * licence check, whether cost setup, allocation or allocation detail records exist for the task,
 * the allocated salary items, and whether the adapter changed after the last allocation. Each
 * method builds a data helper for its entity per call, so no state is shared. The two date methods
 * work as a pair: queryCostAllocationModifyDate supplies the second argument of
 * costCfgModifyTimeIsLaterThanCostAllocationModifyDate.
 */
package kd.swc.hsas.business.cost.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 成本分摊帮助类
 */
public class CostAllotHelper {

    /**
     * 核算任务所属组织的人力成本维度方案（成本适配）
     */
    public static DynamicObject queryCostAdapterIdByCalTaskId(Long calTaskId) {
        // Goes through the task to its org: a missing task gives null, and otherwise the adapter
        // is matched by that org.
        DynamicObject task = queryCalPalRollTaskObj(calTaskId);
        if (task == null) {
            return null;
        }
        return new SWCDataServiceHelper("hsas_costadapter").queryOne(new QFilter[] {new QFilter("org.id", "=", task.getLong("org.id"))});
    }

    /**
     * 证书校验：成本分摊须在许可证书范围内
     */
    public static boolean validateCert(CalPayRollTask calPayRollTask) {
        // The licence check receives the task's count of persons; if it passes, true is returned
        // at once.
        if (LicenseServiceHelper.checkPerformGroup("SWC_HSAS_COSTALLOT", calPayRollTask.getCountCalPersons())) {
            return true;
        }
        // On failure the task carries the message and is marked for cancel, so the caller can stop
        // based on the task alone.
        calPayRollTask.setCalPayRollTaskValidatorErrorMsg(ResManager.loadKDString("许可证书校验未通过，无法生成分摊明细。", "CostAllotHelper_0",
                "swc-hsas-business"));
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
        return false;
    }

    public static DynamicObject queryCalPalRollTaskObj(Long calTaskId) {
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
    }

    /**
     * 核算任务是否已有成本分摊结构
     */
    public static boolean isOwnCostSetUp(Long calTaskId) {
        return new SWCDataServiceHelper("hsas_costsetup").isExists(new QFilter("caltask.id", "=", calTaskId));
    }

    /**
     * 核算任务的成本分摊结构中是否有无效的
     */
    public static boolean isOwnErrorCostSetUp(Long calTaskId) {
        // Status "0" marks a setup as not valid.
        return new SWCDataServiceHelper("hsas_costsetup").isExists(
                new QFilter("caltask.id", "=", calTaskId).and(new QFilter("status", "=", "0")));
    }

    public static DynamicObject queryCostAllotByCalTaskId(Long calTaskId) {
        return new SWCDataServiceHelper("hsas_costallot").queryOne(new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
    }

    /**
     * 核算任务计算规则中参与分摊的薪资项目
     */
    public static Map<Long, DynamicObject> getSalaryItemIdListByCalTaskId(Long calTaskId) {
        Map<Long, DynamicObject> items = new HashMap<>(16);
        // Keyed by salary item id; if two rows name the same item, the later one replaces the
        // earlier.
        for (DynamicObject item : new SWCDataServiceHelper("hsas_costallotitem").query(new QFilter[] {new QFilter("caltask.id", "=", calTaskId)})) {
            items.put(item.getLong("salaryitem.id"), item);
        }
        return items;
    }

    public static Date queryCostAllocationModifyDate(Long calTaskId) {
        DynamicObject costAllot = queryCostAllotByCalTaskId(calTaskId);
        // Null when the task has no allocation record.
        return costAllot == null ? null : costAllot.getDate("modifytime");
    }

    /**
     * 人力成本配置在上次分摊之后是否改过
     */
    public static boolean costCfgModifyTimeIsLaterThanCostAllocationModifyDate(Long costAdapterId, Date costAllocationModifyDate) {
        DynamicObject adapter = new SWCDataServiceHelper("hsas_costadapter").queryOne(costAdapterId);
        Date cfgModify = adapter == null ? null : adapter.getDate("modifytime");
        // True only if both dates exist and the adapter was changed strictly later; equal times or
        // a missing date give false.
        return cfgModify != null && costAllocationModifyDate != null && cfgModify.after(costAllocationModifyDate);
    }

    public static boolean existCreatedAllotDetailByTaskId(Long calTaskId) {
        // Checks the allocation detail entity for any record of the task.
        return new SWCDataServiceHelper("pcs_allotdetail").isExists(new QFilter("caltask.id", "=", calTaskId));
    }
}

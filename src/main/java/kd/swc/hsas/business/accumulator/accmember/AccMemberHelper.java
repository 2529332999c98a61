/*
 * Thin query layer for showing which members an accumulator used. It reads member info per
 * accumulator and calculation task, accumulation details per calculated person, salary and
 * business item metadata, and the calculation table behind a calculated person. The collection
 * lookups return raw collections from queryOriginalCollection, and the two item lookups share one
 * private query. A typical chain is getCalResultIdByCalPersonId followed by
 * getCalTableInfoByCalTableId.
 */
package kd.swc.hsas.business.accumulator.accmember;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 累加成员查询
 */
public class AccMemberHelper {

    /**
     * 核算任务使用的累加器成员（accmember为成员JSON）
     */
    public DynamicObjectCollection getAccMemberInfo(Long accId, Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accmemberinfo");
        QFilter filter = new QFilter("acc.id", "=", accId);
        // Both conditions must hold, so a task that did not use this accumulator yields no rows.
        filter.and(new QFilter("caltask.id", "=", calTaskId));
        return helper.queryOriginalCollection("id,accmember", new QFilter[] {filter});
    }

    /**
     * 核算人员在该累加器上的累加明细（memberinfo为使用的成员）
     */
    public DynamicObjectCollection getAccDetailList(Long calPersonId, Long accId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        QFilter filter = new QFilter("calpersonid", "=", calPersonId);
        // The filter goes through the detail's accumulator result to its accumulator, so the
        // person's details under any result of this accumulator are returned.
        filter.and(new QFilter("accresult.acc.id", "=", accId));
        return helper.queryOriginalCollection("id,memberinfo,accresult.acc.id", new QFilter[] {filter});
    }

    public DynamicObjectCollection getSalaryItemInfo(List<Long> ids) {
        return getItemInfo("hsbs_salaryitem", ids);
    }

    public DynamicObjectCollection getBusinessItemInfo(List<Long> ids) {
        return getItemInfo("hsbs_bizitem", ids);
    }

    private DynamicObjectCollection getItemInfo(String entity, List<Long> ids) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        // Both item entities are read with the same field list, including datatype.showtype, so
        // callers can format the values the same way.
        return helper.queryOriginalCollection("id,number,name,datatype.id,datatype.showtype",
                new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * 核算人员对应的核算结果（流水表）ID
     */
    public Long getCalResultIdByCalPersonId(Long calPersonId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject calPerson = helper.queryOriginalOne("id,caltableid", calPersonId);
        // Yields null when the calculated person does not exist; callers must handle that before
        // calling getCalTableInfoByCalTableId.
        return calPerson == null ? null : calPerson.getLong("caltableid");
    }

    /**
     * 流水表及其薪酬项目、业务项目明细
     */
    public DynamicObject getCalTableInfoByCalTableId(Long calTableId) {
        return new SWCDataServiceHelper("hsas_caltable").queryOne(calTableId);
    }
}

/*
 * Read-only queries for the horizontal business-data list and export: a template with its business
 * item entries, every data type with its storage type, and the non-recurring rows linked to given
 * records.
 */
package kd.swc.hsas.business.bizdata.transversetable;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 前端业务数据（横表）查询：模板的业务项目、数据类型、横表记录对应的非循环业务数据
 */
public class BizDataRecordListHelper {

    /** 业务数据模板及其业务项目分录（entryentity.bizitem） */
    public DynamicObject getBizItemInfoByBizItemGroupId(Long bizItemGroupId) {
        return new SWCDataServiceHelper("hsbs_bizitemgroup").queryOne("id,name,entryentity.bizitem", bizItemGroupId);
    }

    /** 全部数据类型及其存储类型 */
    public DynamicObject[] getDataType() {
        return new SWCDataServiceHelper("hsbs_datatype").query("id,storagetype", null);
    }

    /** 横表记录对应的非循环业务数据（每个业务项目一条） */
    public DynamicObject[] getNonBizDataRecordDatasByIds(Set<Long> bizDataRecordIds) {
        QFilter filter = new QFilter("bizdatarecord.id", QCP.in, bizDataRecordIds);
        // Each row links back through bizdatarecord, which BizDataRecordListService uses to place
        // the value on the right record.
        return new SWCDataServiceHelper("hsas_nonrecurbizdata").query("id,bizdatarecord,bizitem,datavalue", new QFilter[] {filter});
    }
}

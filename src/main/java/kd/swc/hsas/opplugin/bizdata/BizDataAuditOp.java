/*
 * Updates, while auditing recurring business data, the records each audited item covers, and logs
 * the changes in the expiry-date journal. For each audited record the helper loads recurring data
 * of the same salary file and business item and returns the covered records, which are saved in
 * one batch. Then one add entry for the audited record and one update entry per covered record are
 * written.
 */
package kd.swc.hsas.opplugin.bizdata;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;

/**
 * 循环业务数据审核（audit）：同一薪资档案同一循环项目中，在审核数据生效前开始、且未在其生效前失效的已审核数据，
 * 失效日期更新为审核数据生效日期的前一天（即审核确认界面所列的“更新后失效日期”）；
 * 失效日期流水（hsas_bizdatabsledrecord）记下审核数据覆盖其自身（新增），及其更新了失效日期的数据（更新）
 */
public class BizDataAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        BizDataHelper helper = new BizDataHelper();
        SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");
        for (DynamicObject bizData : e.getDataEntities()) {
            List<DynamicObject> covered = helper.dealNeedUpdateBsledData(helper.getRecurBizData(
                Collections.singleton(bizData.getLong("salaryfile.id")), Collections.singleton(bizData.getLong("bizitem.id"))), bizData);
            // The covered records are saved before any journal entry for them is written.
            recurHelper.update(covered.toArray(new DynamicObject[0]));
            String code = bizData.getString("identifynumber");
            // The add entry names the audited record as both operator and target, marking that it
            // covers itself.
            saveRecord(recordHelper, code, code, BizDataOperateEnum.OPERATE_ADD);
            for (DynamicObject coveredData : covered) {
                saveRecord(recordHelper, code, coveredData.getString("identifynumber"), BizDataOperateEnum.OPERATE_UPDATE);
            }
        }
    }

    /** 失效日期流水：opBizDataCode 覆盖了 bizDataCode */
    private void saveRecord(SWCDataServiceHelper recordHelper, String opBizDataCode, String bizDataCode, BizDataOperateEnum opType) {
        // Each entry is saved on its own with isabandon set to 0; the codes and operation type
        // come from the caller.
        DynamicObject record = recordHelper.generateEmptyDynamicObject();
        record.set("opbizdatacode", opBizDataCode);
        record.set("bizdatacode", bizDataCode);
        record.set("optype", opType.getCode());
        record.set("isabandon", "0");
        recordHelper.saveOne(record);
    }
}

package kd.swc.hsas.opplugin.bizdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务数据按薪资核算组转移（donothing_directtrans / donothing_grptrans，参数 payRollGroupId）：数据转到所选薪资核算组，
 * 非循环业务数据的算发薪管理组织随之改为该核算组的组织
 */
public class BizDataTransOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject payRollGroup = new SWCDataServiceHelper("hsas_payrollgrp").queryOne(
            Long.valueOf(getOption().getVariableValue("payRollGroupId", "0")));
        if (payRollGroup == null) {
            return;
        }
        for (DynamicObject bizData : e.getDataEntities()) {
            String entity = bizData.getDataEntityType().getName();
            bizData.set("payrollgroup", payRollGroup);
            if ("hsas_nonrecurbizdata".equals(entity)) {
                bizData.set("org", payRollGroup.get("org"));
            }
            new SWCDataServiceHelper(entity).updateOne(bizData);
        }
    }
}

package kd.swc.hsas.opplugin.bizdata;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 循环业务数据审核（audit）：同一薪资档案同一循环项目中，在审核数据生效前开始、且未在其生效前失效的已审核数据，
 * 失效日期更新为审核数据生效日期的前一天（即审核确认界面所列的“更新后失效日期”）
 */
public class BizDataAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        BizDataHelper helper = new BizDataHelper();
        SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        for (DynamicObject bizData : e.getDataEntities()) {
            List<DynamicObject> covered = helper.dealNeedUpdateBsledData(helper.getRecurBizData(
                Collections.singleton(bizData.getLong("salaryfile.id")), Collections.singleton(bizData.getLong("bizitem.id"))), bizData);
            recurHelper.update(covered.toArray(new DynamicObject[0]));
        }
    }
}

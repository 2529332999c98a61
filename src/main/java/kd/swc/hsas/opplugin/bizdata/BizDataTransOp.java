/*
 * Moves business data to another payroll group in three operations that share one write path. A
 * validator added up front fails every record when the entered expiry date is before the entered
 * effective date. In the transaction the target group is loaded from payRollGroupId; for the
 * effective-date operation each record is first split by splitFromBsed, and records it rejects are
 * skipped. The resulting record gets the group, non-recurring data also the group's org, and is
 * then updated.
 */
package kd.swc.hsas.opplugin.bizdata;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务数据按薪资核算组转移（donothing_directtrans / donothing_grptrans，参数 payRollGroupId）：数据转到所选薪资核算组，
 * 非循环业务数据的算发薪管理组织随之改为该核算组的组织；按生效日期转移（donothing_bsedtrans，参数 bsed、bsled）：
 * 自生效日期起的数据属于所选核算组，生效日期前开始的数据在其前一天失效，自生效日期起的部分另成一条（晚于所填失效日期的失效日期改为所填的）；
 * 所填失效日期早于生效日期时数据均转移失败
 */
public class BizDataTransOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        BizDataHelper helper = new BizDataHelper();
        Date bsed = helper.getDateValue(getOption().getVariableValue("bsed", ""));
        Date bsled = helper.getDateValue(getOption().getVariableValue("bsled", ""));
        // Equal dates pass; the validator is added only when both dates parse and bsled is
        // strictly earlier.
        if (bsed == null || bsled == null || !bsled.before(bsed)) {
            return;
        }
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String format = ResManager.loadKDString("业务数据{0}：失效日期早于生效日期，不可转移。", "BizDataTransOp_0",
                    "swc-hsas-opplugin", new Object[0]);
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    addErrorMessage(dataEntity, MessageFormat.format(format, dataEntity.getDataEntity().getString("identifynumber")));
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject payRollGroup = new SWCDataServiceHelper("hsas_payrollgrp").queryOne(
            Long.valueOf(getOption().getVariableValue("payRollGroupId", "0")));
        if (payRollGroup == null) {
            // Without a group the whole operation writes nothing, including no splits.
            return;
        }
        for (DynamicObject bizData : e.getDataEntities()) {
            if ("donothing_bsedtrans".equals(e.getOperationKey())) {
                bizData = splitFromBsed(bizData);
                if (bizData == null) {
                    continue;
                }
            }
            String entity = bizData.getDataEntityType().getName();
            bizData.set("payrollgroup", payRollGroup);
            if ("hsas_nonrecurbizdata".equals(entity)) {
                bizData.set("org", payRollGroup.get("org"));
            }
            new SWCDataServiceHelper(entity).updateOne(bizData);
        }
    }

    /** 自生效日期起的部分：生效日期前已失效或所填失效日期后才生效的数据为空 */
    private DynamicObject splitFromBsed(DynamicObject bizData) {
        BizDataHelper helper = new BizDataHelper();
        Date bsed = helper.getDateValue(getOption().getVariableValue("bsed", ""));
        Date bsled = helper.getDateValue(getOption().getVariableValue("bsled", ""));
        // Rejected: no effective date entered, data that ended before it, or data starting after
        // the entered expiry date.
        if (bsed == null || (bizData.getDate("bsled") != null && bizData.getDate("bsled").before(bsed))
            || (bsled != null && bizData.getDate("bsed").after(bsled))) {
            return null;
        }
        DynamicObject transData = bizData;
        // Example: data from day 1 to day 30, bsed day 10, bsled day 20: the original is cut to
        // end on day 9 and saved here, and the clone runs from day 10 with a new number and usage
        // count 0.
        if (bizData.getDate("bsed").before(bsed)) {
            transData = (DynamicObject) OrmUtils.clone(bizData, true, true);
            transData.set("identifynumber", CodeRuleHelper.getNumber(transData, null));
            transData.set("bsed", bsed);
            transData.set("usagecount", 0);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(bsed);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            bizData.set("bsled", calendar.getTime());
            new SWCDataServiceHelper(bizData.getDataEntityType().getName()).updateOne(bizData);
        }
        // Applies to the clone or the untouched record alike: an open or later end is capped at
        // bsled, so the example's clone ends on day 20.
        if (bsled != null && (transData.getDate("bsled") == null || transData.getDate("bsled").after(bsled))) {
            transData.set("bsled", bsled);
        }
        return transData;
    }
}

/*
 * Fills datavalue from the typed value fields before save or submit: a date wins over a number,
 * and records with neither keep their datavalue.
 */
package kd.swc.hsas.opplugin.bizdata;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 业务数据保存、提交（save / submit）：表单录入的日期值（datevalue）或数值、金额（decimalvalue，金额按币种精度四舍五入）
 * 写回业务数据的数据值（datavalue），文本值直接录入 datavalue
 */
public class BizDataSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bizData : e.getDataEntities()) {
            BigDecimal decimalValue = bizData.getBigDecimal("decimalvalue");
            DynamicObject currency = bizData.getDynamicObject("currency");
            if (bizData.getDate("datevalue") != null) {
                bizData.set("datavalue", SWCDateTimeUtils.format(bizData.getDate("datevalue"), "yyyy-MM-dd"));
            } else if (decimalValue != null) {
                if (currency != null) {
                    // Example: 12.345 with amtprecision 2 becomes 12.35; without a currency no
                    // rounding is done.
                    decimalValue = decimalValue.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
                }
                // stripTrailingZeros with toPlainString turns 100.00 into 100 rather than 1E+2,
                // and 1.500 into 1.5.
                bizData.set("datavalue", decimalValue.stripTrailingZeros().toPlainString());
            }
        }
    }
}

/*
 * Sets the withholding month and type on the insurance data entities of the operation, inside its
 * transaction; the month comes from the withholddate option and the type from withholdtype, and
 * each matching entity is written back with its own update.
 */
package kd.swc.hsas.opplugin.insurancedata;

import java.text.ParseException;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 社保数据调整代扣年月（changgewithholddateop，参数 withholddate：yyyy-MM，withholdtype）：使用状态为“未使用”的数据
 * 代扣年月改为该月1日，并记下代扣类型；已使用的数据不变
 */
public class InsuranceDataChangeWithholdDateOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Date withholdDate;
        try {
            withholdDate = SWCDateTimeUtils.parseDate(getOption().getVariableValue("withholddate", ""), "yyyy-MM");
        } catch (ParseException ex) {
            // A month that does not parse in yyyy-MM form ends the operation with nothing changed
            // and no error raised.
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_insurancedata");
        for (DynamicObject insuranceData : e.getDataEntities()) {
            if ("0".equals(insuranceData.getString("usestatus"))) {
                insuranceData.set("withholddate", withholdDate);
                // When the withholdtype option is missing, the field is set to null.
                insuranceData.set("withholdtype", getOption().getVariableValue("withholdtype", null));
                helper.updateOne(insuranceData);
            }
        }
    }
}

package kd.swc.hsas.business.calresulttpl.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计算结果模板
 */
public class CalResultTplAddItemServiceHelper {

    /**
     * 核算组使用的计算结果模板
     */
    public DynamicObjectCollection getCalResultTpl(long payRollGroupId) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject tpl : new SWCDataServiceHelper("hsas_calresulttpl")
                .query(new QFilter[] {new QFilter("payrollgroups.fbasedataid.id", "=", payRollGroupId)})) {
            result.add(tpl);
        }
        return result;
    }
}

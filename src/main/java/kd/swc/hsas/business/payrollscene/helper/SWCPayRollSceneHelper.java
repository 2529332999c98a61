/*
 * Returns the primary keys of the salary calculation style records that match the given filter,
 * loading only id; no match gives an empty array.
 */
package kd.swc.hsas.business.payrollscene.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算场景帮助类
 */
public class SWCPayRollSceneHelper {

    /**
     * 满足条件的薪酬核算方式id
     */
    public static Object[] getValidCalSalaryStyleIdArr(QFilter filter) {
        DynamicObject[] styles = new SWCDataServiceHelper("hsas_salarycalcstyle").query("id", new QFilter[] {filter});
        return Arrays.stream(styles).map(DynamicObject::getPkValue).toArray();
    }
}

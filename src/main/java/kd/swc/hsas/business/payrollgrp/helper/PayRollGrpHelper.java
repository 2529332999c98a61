/*
 * Returns the primary keys of the payroll scene records matching a caller-supplied filter, loading
 * only id; no match gives an empty array.
 */
package kd.swc.hsas.business.payrollgrp.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算组帮助类
 */
public class PayRollGrpHelper {

    /**
     * 满足条件的薪资核算场景id
     */
    public static Object[] queryPayRollSceneList(QFilter filter) {
        DynamicObject[] scenes = new SWCDataServiceHelper("hsas_payrollscene").query("id", new QFilter[] {filter});
        return Arrays.stream(scenes).map(DynamicObject::getPkValue).toArray();
    }
}

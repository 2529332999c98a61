package kd.swc.hsas.business.payrolltask.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算任务帮助类
 */
public class PayRollTaskHelper {

    /**
     * 核算组场景记录(hsas_payrollgrpschis)的核算场景与其期间类型；记录不存在时返回 null
     */
    public static Map<String, Long> querySceneAndGroupDetailInfoMap(Long id) {
        DynamicObject detail = new SWCDataServiceHelper("hsas_payrollgrpschis").queryOne("id,payrollscene,payrollscene.periodtype", id);
        if (detail == null) {
            return null;
        }
        Map<String, Long> result = new HashMap<>(2);
        result.put("payrollscene", detail.getLong("payrollscene.id"));
        result.put("periodtype", detail.getLong("payrollscene.periodtype.id"));
        return result;
    }
}

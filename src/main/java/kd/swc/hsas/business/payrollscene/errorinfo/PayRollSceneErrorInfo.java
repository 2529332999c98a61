/*
 * Builds a new map from the required field keys org and country to localized prompts shown when
 * that field is empty; each call returns its own map.
 */
package kd.swc.hsas.business.payrollscene.errorinfo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 薪资核算场景必录字段提示
 */
public class PayRollSceneErrorInfo {

    /**
     * 字段 -> 未录入时的提示
     */
    public static Map<String, String> getErrMsgMap() {
        Map<String, String> errMsgMap = new HashMap<>(4);
        errMsgMap.put("org", ResManager.loadKDString("请先维护业务单元。", "PayRollSceneErrorInfo_0", "swc-hsas-business"));
        errMsgMap.put("country", ResManager.loadKDString("请先维护国家/地区。", "PayRollSceneErrorInfo_1", "swc-hsas-business"));
        return errMsgMap;
    }
}

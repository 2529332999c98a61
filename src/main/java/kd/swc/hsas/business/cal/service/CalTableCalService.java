/*
 * Provides two steps of a calculation table run. One stores the formula version data for the run.
 * The other stops a running calculation record by returning its in-progress persons to
 * uncalculated.
 */
package kd.swc.hsas.business.cal.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalRecordHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 核算名单计算服务
 */
public class CalTableCalService {

    /**
     * 计算使用新版本：以新版本替换版本数据
     */
    @SuppressWarnings("unchecked")
    public void cacheVersionData(Map<String, Object> versionData, Map<String, Object> formulaAndGradeMap, boolean useNew) {
        // Any earlier formula_grade_verion entry is replaced by a map that holds only the formula
        // base id list.
        Map<String, List<Long>> version = new HashMap<>(2);
        version.put("formulaBaseIdList", (List<Long>) formulaAndGradeMap.get("formulaBaseIdList"));
        versionData.put("formula_grade_verion", version);
        versionData.put("calVersionNo", formulaAndGradeMap.get("calVersionNo"));
    }

    /**
     * 终止计算：计算中的核算人员回到未计算，核算记录结束
     *
     * @return 失败时含 msg
     */
    public Map<String, String> cancelCal(Long calRecordId, Long calTaskId) {
        Map<String, String> result = new HashMap<>(1);
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_calrecord");
        DynamicObject record = recordHelper.queryOne(calRecordId);
        // Only a record whose status is "1" can be stopped. A missing record, or any other status,
        // returns the message without touching any person.
        if (record == null || !"1".equals(record.getString("status"))) {
            result.put("msg", ResManager.loadKDString("核算记录已结束。", "CalTableCalService_0", "swc-hsas-business"));
            return result;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // Only persons of this task that are still in the calculating state are reset; finished
        // persons keep their status.
        QFilter filter = new QFilter("caltask", "=", calTaskId).and(new QFilter("calstatus", "=", CalStateEnum.CALING.getCode()));
        int count = 0;
        for (DynamicObject calPerson : helper.query(new QFilter[] {filter})) {
            calPerson.set("calstatus", CalStateEnum.UNCAL.getCode());
            helper.updateOne(calPerson);
            count++;
        }
        // The success count already stored on the record is kept, and the persons that were reset
        // are reported as failures.
        CalRecordHelper.finish(calRecordId, record.getInt("successcount"), count);
        // An empty map means the stop went through.
        return result;
    }
}

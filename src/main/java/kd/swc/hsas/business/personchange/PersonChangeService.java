/*
 * Creates person change records for collaboration requests on an all-or-nothing basis. Each
 * request is first checked against stored records with the same salary file, change reason and
 * change date. The first match ends the call with a failure message naming that date, before
 * anything is saved. Only when every request passes are the built records saved.
 */
package kd.swc.hsas.business.personchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 人员变动记录服务
 */
public class PersonChangeService {

    /**
     * 为云协作生成人员变动记录：同一档案、变动日期和事由已有记录时全部不生成。
     *
     * @param params 每项 {salaryFileId, changeReasonId, changeDate, taskCenterId, taskCenterClass}
     * @return {success, message}
     */
    public Map<String, Object> genPersonChangeForColla(List<Map<String, Object>> params) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_personchange");
        Map<String, Object> result = new HashMap<>(2);
        // Built rows wait here so that saving starts only after every request has passed the
        // duplicate check.
        List<DynamicObject> rows = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            QFilter filter = new QFilter("salaryfile.id", "=", param.get("salaryFileId"))
                    .and(new QFilter("changereason.id", "=", param.get("changeReasonId")))
                    .and(new QFilter("changedate", "=", param.get("changeDate")));
            if (helper.isExists(filter)) {
                result.put("success", Boolean.FALSE);
                result.put("message", ResManager.loadKDString("{0}已存在相同事由的人员变动记录。", "PersonChangeService_0",
                        "swc-hsas-business", SWCDateTimeUtils.format((java.util.Date) param.get("changeDate"), "yyyy-MM-dd")));
                return result;
            }
            DynamicObject row = helper.generateEmptyDynamicObject();
            // The salary file and change reason are loaded by id for each request and stored as
            // referenced objects.
            row.set("salaryfile", new SWCDataServiceHelper("hsas_salaryfile").queryOne(param.get("salaryFileId")));
            row.set("changereason", new SWCDataServiceHelper("hsas_changereason").queryOne(param.get("changeReasonId")));
            row.set("changedate", param.get("changeDate"));
            row.set("taskcenter", param.get("taskCenterId"));
            row.set("taskcenterclass", param.get("taskCenterClass"));
            rows.add(row);
        }
        // Each row is saved on its own with saveOne.
        for (DynamicObject row : rows) {
            helper.saveOne(row);
        }
        // On success the result carries only the flag, with no message key.
        result.put("success", Boolean.TRUE);
        return result;
    }
}

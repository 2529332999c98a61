/*
 * Static queries used around calculation tasks: effective versions of a calculation rule and of a
 * payroll group, the current user as default tracker, and same-name task counts. Others give the
 * proration flag of a scene within a group version, the ids inside a data rule, and the scene and
 * period type behind a group-scene or scene F7 row. Both version lookups use one rule: versions
 * with the given boid and bsed on or before the date, newest first.
 */
package kd.swc.hsas.business.payrolltask.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算任务查询帮助类
 */
public class PayRollTaskHelper {

    /**
     * 核算规则在期间结束日生效的版本，最新的在前
     */
    public static DynamicObject[] queryCalRuleVersionArr(Long calRuleId, Date endDate) {
        // Versions starting after endDate are excluded; ordering by bsed desc puts the version in
        // force at endDate first.
        QFilter filter = new QFilter("boid", "=", calRuleId);
        filter.and(new QFilter("bsed", "<=", endDate));
        return new SWCDataServiceHelper("hsas_calrulev").query("id,name,boid,bsed,payoutitem", new QFilter[] {filter}, "bsed desc");
    }

    /**
     * 默认追踪人：当前用户
     */
    public static DynamicObject queryDefaultTracker() {
        return new SWCDataServiceHelper("bos_user").queryOne(RequestContext.get().getCurrUserId());
    }

    /**
     * 同名核算任务数
     */
    public static int queryCount(String name) {
        // Counts exact name matches across all tasks, including the task being edited if it is
        // already saved.
        return new SWCDataServiceHelper("hsas_calpayrolltask").count(new QFilter[] {new QFilter("name", "=", name)});
    }

    /**
     * 薪资组别版本中该核算场景是否开启分段计算
     */
    public static String getProrationCalValue(Long payrollgroupVid, Long payrollsceneId) {
        DynamicObject groupV = new SWCDataServiceHelper("hsas_payrollgrpv").queryOne(payrollgroupVid);
        // A missing group version, or a version with no entry for the scene, both give "0".
        if (groupV == null) {
            return "0";
        }
        for (DynamicObject scene : groupV.getDynamicObjectCollection("entryentity")) {
            // The first entry whose scene id equals payrollsceneId wins, and its prorationcal
            // string is returned as stored.
            if (payrollsceneId.equals(scene.getLong("payrollscene.id"))) {
                return scene.getString("prorationcal");
            }
        }
        return "0";
    }

    /**
     * 薪资组别在生效日的版本
     */
    public static Long queryCurrentTimePayRollGrpVId(Long payRollGrpId, Date effectDate) {
        QFilter filter = new QFilter("boid", "=", payRollGrpId);
        filter.and(new QFilter("bsed", "<=", effectDate));
        DynamicObject[] versions = new SWCDataServiceHelper("hsas_payrollgrpv").query("id,bsed", new QFilter[] {filter}, "bsed desc");
        // Returns 0 when no version starts on or before effectDate, else the latest one; versions
        // starting on days 1 and 15 with effectDate on day 20 give the day-15 version.
        return versions.length == 0 ? 0L : versions[0].getLong("id");
    }

    /**
     * 数据规则内的数据id
     */
    public static List<Long> queryPkIdsByAuthorizedFilter(String entityNumber, QFilter authorizedFilter) {
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : new SWCDataServiceHelper(entityNumber).queryOriginalArray("id", new QFilter[] {authorizedFilter})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }


    /**
     * 核算组场景记录(hsas_payrollgrpschis)的核算场景与其期间类型；记录不存在时返回 null
     */
    public static Map<String, Long> querySceneAndGroupDetailInfoMap(Long id) {
        DynamicObject detail = new SWCDataServiceHelper("hsas_payrollgrpschis").queryOne("id,payrollscene,payrollscene.periodtype", id);
        // The id is looked up first as a group-scene record; only when none exists is it read as a
        // scene F7 row.
        if (detail == null) {
            // 场景F7(hsas_payrollscenef7)的行：场景取场景版本的 boid，期间类型取场景版本的
            DynamicObject row = new SWCDataServiceHelper("hsas_payrollscenef7").queryOne(id);
            DynamicObject sceneV = row == null ? null : row.getDynamicObject("payrollscenev");
            if (sceneV == null) {
                return null;
            }
            Map<String, Long> result = new HashMap<>(2);
            // For an F7 row the scene id is the scene version's boid, and the period type comes
            // from the version, filling the same two keys as the other branch.
            result.put("payrollscene", sceneV.getLong("boid"));
            result.put("periodtype", sceneV.getLong("periodtype.id"));
            return result;
        }
        Map<String, Long> result = new HashMap<>(2);
        result.put("payrollscene", detail.getLong("payrollscene.id"));
        result.put("periodtype", detail.getLong("payrollscene.periodtype.id"));
        return result;
    }
}

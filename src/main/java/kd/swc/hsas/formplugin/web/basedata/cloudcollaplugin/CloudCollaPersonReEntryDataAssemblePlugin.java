/*
 * After assembly, takes the current-version record of the triggering object and looks up other
 * hsas_personhr rows with the same number but a different boid. It then resyncs those persons from
 * each source entity into its target entity, using the shared static syncDataConfig map. Each path
 * returns an empty list, so no save data goes back to the caller. All writes go through
 * SyncPersonHelper.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.personhr.SyncPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;

/**
 * 员工重新入职业务操作-云协同数据组装plugin
 */
public class CloudCollaPersonReEntryDataAssemblePlugin implements AbstractCloudCollaExecutePlugin {
    private static final Log LOGGER = LogFactory.getLog(CloudCollaPersonReEntryDataAssemblePlugin.class);

    /**
     * Maps each target entity to its source entity. It is a HashMap, so the order of the sync
     * calls is not fixed. Only hsas_personhr and the targets that have a case in getFilter lead to
     * a sync. For the other targets, getFilter returns null and syncPersonData returns early.
     */
    private static final Map<String, String> syncDataConfig = new HashMap<>(16);
    static {
        // 目标实体，来源实体
        syncDataConfig.put("hsas_personhr", "hrpi_person");
        syncDataConfig.put("hsas_employee", "hrpi_employee");
        syncDataConfig.put("hsas_cmpemp", "hrpi_cmpemp");
        syncDataConfig.put("hsas_depemp", "hrpi_depemp");
        syncDataConfig.put("hsas_pernontsprop", "hrpi_pernontsprop");
        syncDataConfig.put("hsas_empentrel", "hrpi_empentrel");
        syncDataConfig.put("hsas_empjobrel", "hrpi_empjobrel");
        syncDataConfig.put("hsas_trialperiod", "hrpi_trialperiod");
        syncDataConfig.put("hsas_empposorgrelhr", "hrpi_empposorgrel");
        syncDataConfig.put("hsas_managingscope", "hrpi_managingscope");
        syncDataConfig.put("hsas_perprotitlehr", "hrpi_perprotitle");
        syncDataConfig.put("hsas_perserlen", "hrpi_perserlen");
        syncDataConfig.put("hsas_pertsprop", "hrpi_pertsprop");
        syncDataConfig.put("hsas_pereduexp", "hrpi_pereduexp");
        syncDataConfig.put("hsas_projectmember", "hrpi_projectmember");
    }

    @Override
    public List<String> execute(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
        return AbstractCloudCollaExecutePlugin.super.execute(executeData, ruleEngineData);
    }

    @Override
    public List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult, Map<String, Object> fieldRuleResult,
                                          Map<String, List<DynamicObject>> assembleSaveData, Map<String, Object> commonParams,
                                          Map<String, Object> ruleEngineData, String currentTriggerObjectName) {
        //查询执行数据
        DynamicObject employee = getPersonName(fieldMapResult.get(currentTriggerObjectName));
        // Returns early when the trigger list is null or empty, or when no record in it is the
        // current version.
        if (employee == null) {
            return Collections.emptyList();
        }
        // 编号相同、boid不同的人员
        SWCDataServiceHelper personOrm = new SWCDataServiceHelper("hsas_personhr");
        QFilter numberFilter = new QFilter("number", "=", employee.getString("number"));
        // Excluding the trigger's own boid keeps only the other persons. For example, with number
        // E001 and boid 10, rows with boids 11 and 12 give personList [11, 12].
        QFilter boIdFilter = new QFilter("boid", "!=", employee.getLong("boid"));
        DynamicObject[] query = personOrm.query("id,boid,empnumber", new QFilter[]{numberFilter, boIdFilter});
        if (query == null || query.length == 0) {
            return Collections.emptyList();
        }
        // 同步数据
        List<Long> personList = Arrays.stream(query).map(item -> item.getLong("boid")).collect(Collectors.toList());
        syncDataConfig.forEach((target, source) -> {
            syncPersonData(source, target, personList);
        });
        //不需要保存数据
        return Collections.emptyList();
    }

    private void syncPersonData(String sourceFormId, String targetFormId, List<Long> boIdList){
        // hsas_personhr skips the target-side query. It syncs the boids from the number query
        // directly, with its source taken from the map.
        if ("hsas_personhr".equalsIgnoreCase(targetFormId)){
            SyncPersonHelper.getInstance().syncPersonOneEntity(syncDataConfig.get("hsas_personhr"), "hsas_personhr", boIdList);
            return;
        }
        // A null filter means the target has no case in getFilter, so nothing is synced for it.
        QFilter filter = getFilter(targetFormId, boIdList);
        if (filter == null) return;

        SWCDataServiceHelper orm = new SWCDataServiceHelper(targetFormId);
        // For person-keyed targets, this finds target rows whose person is in the list. Their own
        // boids, not the person boids, are passed on. For example, hsas_employee rows for persons
        // 11 and 12 might yield boids 501 and 502.
        DynamicObject[] query = orm.queryOriginalArray("id,boid", new QFilter[]{filter});
        List<Long> queryBoIdList = Arrays.stream(query).map(item -> item.getLong("boid")).collect(Collectors.toList());
        // If no matching target rows exist, this target is skipped without calling the helper.
        if (CollectionUtils.isEmpty(queryBoIdList)) return;

        SyncPersonHelper.getInstance().syncPersonOneEntity(sourceFormId, targetFormId, queryBoIdList);
    }

    /**
     * hsas_pernontsprop rows are matched on their own boid. The employment-type entities are
     * matched on their person field. Any other target returns null.
     */
    private QFilter getFilter(String targetFormId, List<Long> personBoId) {
        switch (targetFormId) {
            case "hsas_personhr":
                // 个人信息
            case "hsas_pernontsprop":
                // 全局人员信息
                return new QFilter("boid", "in", personBoId);
            case "hsas_employee":
                // 员工
            case "hsas_cmpemp":
                // 任职信息
            case "hsas_depemp":
                // 任职信息(非任职经历记录)
            case "hsas_empentrel":
                // 雇佣关系
            case "hsas_managingscope":
                // 负责范围
            case "hsas_empposorgrelhr":
                // 用工关系记录
                return new QFilter("person", "in", personBoId);
            default:
                break;
        }
        return null;
    }

    /**
     * Returns the first record whose iscurrentversion flag is true. Later current records are
     * ignored. Returns null for a null or empty list, or when no record is current.
     */
    private DynamicObject getPersonName(List<DynamicObject> employeeList) {
        if (CollectionUtils.isEmpty(employeeList)) {
            return null;
        }
        for (DynamicObject emp : employeeList) {
            Boolean isCurrentVersion = emp.getBoolean("iscurrentversion");
            if (Boolean.TRUE.equals(isCurrentVersion)) {
                return emp;
            }
        }
        return null;
    }
}

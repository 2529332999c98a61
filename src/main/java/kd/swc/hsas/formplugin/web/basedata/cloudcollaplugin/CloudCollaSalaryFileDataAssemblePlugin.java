/*
 * Saves salary files for a collaboration flow in two phases on the same instance.
 * afterAssembleData picks a handler by flowType, sets the flow output data on the first assembled
 * salary file, and stores the handler's map from each record's hashCode to its save type. execute
 * then looks up every salary file by hashCode and splits the files into new, confirm-change,
 * pay-date-only and do-nothing groups. It sends the first three groups to
 * CloudSalaryFileDataHelper and collects the ids of the existing files for the last group. All ids
 * are recorded in the shared execution context as typed result entries, so the files must keep the
 * hashCode they had when the handler keyed them.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cloudcolla.CloudSalaryFileAssembleFactory;
import kd.swc.hsas.business.cloudcolla.CloudSalaryFileDataHelper;
import kd.swc.hsas.business.cloudcolla.ICloudCollaSalaryFileHandler;
import kd.swc.hsas.common.dto.CollaSalaryFileDataEntity;
import kd.swc.hsas.common.enums.CloudSalaryFileTypeEnum;
import kd.swc.hsbp.business.cloudcolla.CloudCollaContextHelper;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

/**
 * 薪资档案-云协同流程数据组装plugin
 */
public class CloudCollaSalaryFileDataAssemblePlugin implements AbstractCloudCollaExecutePlugin {
    private static final Log LOGGER = LogFactory.getLog(CloudCollaSalaryFileDataAssemblePlugin.class);
    @SuppressWarnings("all")
    private CollaRuleExecuteContext executeInfo;

    // 以数据hashCode为键的保存方式
    private Map<Integer, CollaSalaryFileDataEntity> saveType;

    /**
     * Replaces the whole map that execute uses to look up each record's save type.
     */
    public void setSaveType(Map<Integer, CollaSalaryFileDataEntity> saveType) {
        this.saveType = saveType;
    }

    @Override
    public List<String> execute(List<DynamicObject> salaryFiles, Map<String, Object> fieldRuleResult) {
        // An empty input returns at once, and nothing is written to the execution context.
        if (CollectionUtils.isEmpty(salaryFiles)) {
            return new ArrayList<>();
        }
        List<DynamicObject> newList = new ArrayList<>(salaryFiles.size());
        List<DynamicObject> confirmChangeList = new ArrayList<>(salaryFiles.size());
        List<CollaSalaryFileDataEntity> updatePayDateList = new ArrayList<>(salaryFiles.size());
        List<CollaSalaryFileDataEntity> doNothingList = new ArrayList<>(salaryFiles.size());


        // 分类拆分合并
        for (DynamicObject salaryFile : salaryFiles) {
            // Every salary file needs an entry under its current hashCode. A missing entry gives
            // null, and getSaveType then fails.
            CollaSalaryFileDataEntity collaSalaryFileDataEntity = this.saveType.get(salaryFile.hashCode());
            CloudSalaryFileTypeEnum saveType = collaSalaryFileDataEntity.getSaveType();
            switch (saveType) {
                case NEW:
                    newList.add(salaryFile);
                    break;
                case CONFIRM_CHANGE:
                    confirmChangeList.add(salaryFile);
                    break;
                case UPDATE_PAY_START_END_DATE:
                    // The pay-date and do-nothing groups keep the wrapper entity, not the
                    // DynamicObject, because the helper and the id lookup need its extra data.
                    updatePayDateList.add(collaSalaryFileDataEntity);
                    break;
                case DO_NOTHING:
                    doNothingList.add(collaSalaryFileDataEntity);
                    break;
                default:
                    break;
            }

        }


        // The same list is passed to each helper and returned as the plugin's result.
        List<String> result = new ArrayList<>(10);
        CloudSalaryFileDataHelper helper = CloudSalaryFileDataHelper.getInstance();
        // 添加数据
        Set<Long> insertIdSet = helper.insertSalaryData(newList, result);
        // 变更数据
        Set<Long> changeIdSet = helper.confirmChangeSalaryData(confirmChangeList, result);
        // 只更新发薪起止日期
        Set<Long> updatePayDateIdSet = helper.updatePayDateSalaryData(updatePayDateList, result);
        // 已存在档案的id集合
        Set<Long> doNothingIdSet = doNothingList.stream()
                .map(CollaSalaryFileDataEntity::getExistSalaryFile)
                .map(item -> item.getLong("id")).collect(Collectors.toSet());

        // 创建结果
        if (!CollectionUtils.isEmpty(salaryFiles)) {
            // Overwrites any earlier hsas_salaryfile entries in both exeResult and result.
            executeInfo.getExeResult().put("hsas_salaryfile", salaryFiles);
            Set<Long> inserts = new HashSet<>(16);
            inserts.addAll(insertIdSet);
            Set<Long> changes = new HashSet<>(16);
            changes.addAll(changeIdSet);
            Set<Long> doNothings = new HashSet<>(16);
            doNothings.addAll(doNothingIdSet);
            List<Map<String, Object>> tempList = new ArrayList<>(10);
            // Pay-date-only updates are reported as CHANGE. For example, inserts {1}, changes {2},
            // pay-date {3} and do-nothing {4} give four entries typed NEW, CHANGE, CHANGE and
            // DO_NOTHING. The order within each set is not fixed.
            tempList.addAll(processTempMap(inserts, "NEW"));
            tempList.addAll(processTempMap(changes, "CHANGE"));
            tempList.addAll(processTempMap(updatePayDateIdSet, "CHANGE"));
            tempList.addAll(processTempMap(doNothings, "DO_NOTHING"));
            executeInfo.getResult().put("hsas_salaryfile", tempList);
        }

        return result;
    }

    /**
     * Turns each id into an immutable map holding entityNumber, type and dataId. A null or empty
     * set gives an empty list.
     */
    private List<Map<String, Object>> processTempMap(Set<Long> datas, String type) {
        if (CollectionUtils.isEmpty(datas)) {
            return Collections.emptyList();
        }
        return datas.stream()
                .map(item -> {
                    Map<String, Object> temp = ImmutableMap.of(
                            "entityNumber", "hsas_salaryfile",
                            "type", type,
                            "dataId", item);
                    return temp;
                })
                .collect(Collectors.toList());
    }

    /**
     * Always returns an empty list. When fieldRuleResult is empty, it returns before the handler
     * runs, and the save-type map keeps its earlier value.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult,
                                          Map<String, Object> fieldRuleResult,
                                          Map<String, List<DynamicObject>> assembleSaveData,
                                          Map<String, Object> commonParams, Map<String, Object> ruleEngineData,
                                          String currentTriggerObjectName) {
        //java plugin 完成组装工作
        // 获取共享参数
        executeInfo = (CollaRuleExecuteContext) commonParams.get("executeInfo");

        // 返回类型
        List<String> result = new ArrayList<>();

        // 获取组装后数据根实体
        if (CollectionUtils.isEmpty(fieldRuleResult)) {
            return result;
        }

        // 获取组装后数据
        List<DynamicObject> salaryFiles = (List<DynamicObject>) fieldRuleResult.get(currentTriggerObjectName);
        // 单个数据处理
        DynamicObject salaryFile = salaryFiles.get(0);

        // 获取组装方式处理器
        String flowType = (String) commonParams.get("flowType");
        ICloudCollaSalaryFileHandler handler = CloudSalaryFileAssembleFactory.create(flowType);
        // 设置流程下发数据
        CloudCollaContextHelper.getInstance().parseAndSetCustomizeResultOnlyFlowOutData(salaryFile, commonParams);
        // 返回以数据hashCode为键的保存方式
        Map<Integer, CollaSalaryFileDataEntity> handlerResult = handler.AssembleData(salaryFile, fieldRuleResult, fieldMapResult, assembleSaveData, commonParams, ruleEngineData);
        // Stores the handler's map, which execute reads in place of any earlier one.
        this.saveType = handlerResult;
        return result;
    }
}

// Stand-in for the host platform's class of this name: a step of the collaboration flow. The flow
// assembles the data (afterAssembleData), executes it (execute) and commits (afterCommit); the
// returned texts are errors that fail the run.
package kd.swc.hsbp.common.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface AbstractCloudCollaExecutePlugin {
    default List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult, Map<String, Object> fieldRuleResult,
        Map<String, List<DynamicObject>> assembleSaveData, Map<String, Object> commonParams, Map<String, Object> ruleEngineData,
        String currentTriggerObjectName) {
        return new ArrayList<>();
    }

    default List<String> execute(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
        return new ArrayList<>();
    }

    default void afterCommit(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
    }
}

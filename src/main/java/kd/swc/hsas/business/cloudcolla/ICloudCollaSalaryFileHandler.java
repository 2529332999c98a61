package kd.swc.hsas.business.cloudcolla;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.CollaSalaryFileDataEntity;

/**
 * 云协作薪资档案组装处理器：判定每条档案的保存方式
 */
public interface ICloudCollaSalaryFileHandler {

    /**
     * @return 以数据hashCode为键的保存方式
     */
    Map<Integer, CollaSalaryFileDataEntity> AssembleData(DynamicObject salaryFile, Map<String, Object> fieldRuleResult,
            Map<String, List<DynamicObject>> fieldMapResult, Map<String, List<DynamicObject>> assembleSaveData,
            Map<String, Object> commonParams, Map<String, Object> ruleEngineData);
}

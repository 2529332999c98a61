package kd.swc.hsas.business.approve;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * 审批与特殊规则设置帮助类
 */
public class ApproveSettingHelper {

    /**
     * 条件行转为可读文本：字段 比较符 值，按行的逻辑（"1"或，其余且）连接
     */
    public static String getConditionTxt(List<SimpleFilterRow> filterRows, Map<String, String> fieldNameMap) {
        StringBuilder text = new StringBuilder();
        for (SimpleFilterRow row : filterRows) {
            if (text.length() > 0) {
                text.append("1".equals(row.getLogic())
                    ? ResManager.loadKDString(" 或 ", "ApproveSettingHelper_0", "swc-hsas-business")
                    : ResManager.loadKDString(" 且 ", "ApproveSettingHelper_1", "swc-hsas-business"));
            }
            String values = row.getValue().stream().map(SimpleFilterRow.FilterValue::getValue).collect(Collectors.joining(","));
            text.append(fieldNameMap.getOrDefault(row.getFieldName(), row.getFieldName())).append(' ')
                .append(row.getCompareType()).append(' ').append(values);
        }
        return text.toString();
    }

    /**
     * 发薪账户特殊规则可用的条件字段 -> 名称
     */
    public static Map<String, String> getPaySalaryAccountSpRuleMap() {
        Map<String, String> fieldNameMap = new LinkedHashMap<>(8);
        fieldNameMap.put("employee.empnumber", ResManager.loadKDString("工号", "ApproveSettingHelper_2", "swc-hsas-business"));
        fieldNameMap.put("adminorg.name", ResManager.loadKDString("行政组织", "ApproveSettingHelper_3", "swc-hsas-business"));
        fieldNameMap.put("position.name", ResManager.loadKDString("岗位", "ApproveSettingHelper_4", "swc-hsas-business"));
        fieldNameMap.put("payrollgroup.name", ResManager.loadKDString("薪资核算组", "ApproveSettingHelper_5", "swc-hsas-business"));
        return fieldNameMap;
    }
}

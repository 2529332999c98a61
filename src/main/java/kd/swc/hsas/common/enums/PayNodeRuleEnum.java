/*
 * Options used in pay node rules. Each has a code and a localized display label.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 时间节点规则中各选项的显示名称
 */
public enum PayNodeRuleEnum {
    STARTDATE("startdate", "PayNodeRuleEnum_0", "期间开始日期"),
    ENDDATE("enddate", "PayNodeRuleEnum_1", "期间结束日期"),
    PAYDATE("paydate", "PayNodeRuleEnum_2", "支付日期"),
    BEFORE("before", "PayNodeRuleEnum_3", "向前"),
    AFTER("after", "PayNodeRuleEnum_4", "向后"),
    NATURAL("natural", "PayNodeRuleEnum_5", "个自然日"),
    WORK("work", "PayNodeRuleEnum_6", "个工作日"),
    THISPERIOD("thisperiod", "PayNodeRuleEnum_7", "本期"),
    NEXTPERIOD("nextperiod", "PayNodeRuleEnum_8", "下一期");

    /**
     * Code stored in the rule; getDesc matches on it.
     */
    private final String code;
    private final String resId;
    private final String desc;

    PayNodeRuleEnum(String code, String resId, String desc) {
        this.code = code;
        this.resId = resId;
        this.desc = desc;
    }

    /** The label of the option, or the code itself when it is none of these. */
    public static String getDesc(String code) {
        // Case-sensitive scan. "work" loads the label with default text "个工作日" from resource
        // PayNodeRuleEnum_5.
        for (PayNodeRuleEnum value : values()) {
            if (value.code.equals(code)) {
                return ResManager.loadKDString(value.desc, value.resId, "swc-hsas-common");
            }
        }
        return code;
    }
}

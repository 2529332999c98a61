package kd.swc.hsas.common.constants;

/**
 * 薪酬协作规则常量
 */
public interface PayRollActGrpConstants {

    /**
     * 规则设计树节点id的分隔符
     */
    String RULE_DESIGN_NODE_ID_SEPARATOR_CHAR = "#";
}

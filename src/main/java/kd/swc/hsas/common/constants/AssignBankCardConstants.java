package kd.swc.hsas.common.constants;

/**
 * 补充银行卡常量
 */
public interface AssignBankCardConstants {
}

package kd.swc.hsas.common.constants;

/**
 * 银行卡变更常量
 */
public interface BankAccountModifyConstants {
}

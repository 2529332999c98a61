package kd.swc.hsas.common.constants;

/**
 * 银行报盘常量
 */
public class BankOfferConstants {

    /** Excel预览至少7列 */
    public static final int COL_SEVEN = 7;

    /** Excel预览至少10行 */
    public static final int ROW_TEN = 10;
}

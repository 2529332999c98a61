/*
 * Bank-offer states of a pay detail, as string codes, plus a helper listing the states from which
 * a detail can be offered again.
 */
package kd.swc.hsas.common.enums;

/**
 * 发放明细报盘状态
 */
public enum BankOfferEnum {
    /** 未导出 */
    UNDEXPORT("0"),
    /** 已导出 */
    EXPORTED("1"),
    /** 已失效 */
    INVALIDED("2");

    /**
     * String code stored on the pay detail.
     */
    private final String code;

    BankOfferEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 可生成代发单、可再次报盘的报盘状态：未导出、已失效
     */
    public static String[] getBankOfferArray() {
        // Builds a new two-element array, {"0", "2"}, on every call, so a caller that modifies it
        // does not affect other callers.
        return new String[] {UNDEXPORT.getCode(), INVALIDED.getCode()};
    }
}

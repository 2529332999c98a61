/*
 * Match methods for data grade tables. Each has a string code and a localized description built
 * from a resource id and default text.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据分级表匹配方式
 */
public enum DataGradeMatchMethodEnum {
    PRECISE("1", "DataGradeMatchMethodEnum_0", "精确匹配"),
    LINE("2", "DataGradeMatchMethodEnum_1", "线性插值"),
    CLOSEHIGH("3", "DataGradeMatchMethodEnum_2", "就近向上"),
    CLOSELOW("4", "DataGradeMatchMethodEnum_3", "就近向下"),
    CLOSE("5", "DataGradeMatchMethodEnum_4", "最接近");

    /**
     * String code "1" to "5", in declaration order.
     */
    private final String code;
    private final String resId;
    private final String desc;

    DataGradeMatchMethodEnum(String code, String resId, String desc) {
        this.code = code;
        this.resId = resId;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /**
     * Loads the localized text on every call rather than caching it, so it follows the current
     * language setting.
     */
    public String getDesc() {
        return ResManager.loadKDString(desc, resId, "swc-hsas-common");
    }
}

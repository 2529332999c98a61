/*
 * Columns of the proration result list and export. Each has a column code and a localized header
 * built from a resource id and default text.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 分段结果列：列表与导出的列编码及名称
 */
public enum ProrationResultColEnum {
    ITEMTYPE("itemtype", "ProrationResultColEnum_0", "项目类型"),
    ITEMNUMBER("itemnumber", "ProrationResultColEnum_1", "项目编码"),
    ITEMNAME("itemname", "ProrationResultColEnum_2", "项目名称"),
    PRORATIONINDEX("prorationindex", "ProrationResultColEnum_3", "分段序号"),
    DATATYPE("datatype", "ProrationResultColEnum_4", "数据类型"),
    RESULTVALUE("resultvalue", "ProrationResultColEnum_5", "结果值"),
    STARTDATE("startdate", "ProrationResultColEnum_6", "开始日期"),
    ENDDATE("enddate", "ProrationResultColEnum_7", "结束日期"),
    CHANGEREASON("changereason", "ProrationResultColEnum_8", "变动原因"),
    RESULTCOVER("resultcover", "ProrationResultColEnum_9", "结果覆盖");

    private final String code;
    private final String resId;
    private final String desc;

    ProrationResultColEnum(String code, String resId, String desc) {
        this.code = code;
        this.resId = resId;
        this.desc = desc;
    }

    /**
     * Column key used for the list and the export.
     */
    public String getCode() {
        return code;
    }

    /**
     * Loads the localized header on every call from resource resId in swc-hsas-common.
     */
    public String getDesc() {
        return ResManager.loadKDString(desc, resId, "swc-hsas-common");
    }
}

package kd.swc.hsas.business.paysalarysetting;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发放设置帮助类
 */
public class PaySalarySettingHelper {

    /**
     * 列表行的薪资项目名称（分录上的薪资项目）
     */
    public static String getSalaryItemName(DynamicObject rowData) {
        return rowData.getString("entryentity.salaryitem.name");
    }
}

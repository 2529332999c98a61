package kd.swc.hsas.business.salaryrpt;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

/**
 * 薪酬报表服务
 */
public class SalaryRptService {
    private static final String DISPLAY_SETTING_CACHE = "salaryrptdisplaysetting_";

    /**
     * 将显示设置（小计类型、是否显示总计）放入报表页面缓存
     */
    public static void updateDisplaySettingCache(IFormView view, Map<String, Object> displaySetting, int reportType) {
        view.getPageCache().put(DISPLAY_SETTING_CACHE + reportType, JSON.toJSONString(displaySetting));
    }

    /**
     * 显示方案字段标签的可编辑性：只有维度列（isdimension 非空且不为 0）可设置字段标签；冻结后字段标签锁定
     */
    public static void setFieldTagEnable(IFormView view) {
        DynamicObject scheme = view.getModel().getDataEntity();
        boolean freeze = scheme.getBoolean("freeze");
        DynamicObjectCollection columns = scheme.getDynamicObjectCollection("entryentity");
        for (int row = 0; row < columns.size(); row++) {
            String isDimension = columns.get(row).getString("isdimension");
            boolean dimension = isDimension != null && !isDimension.isEmpty() && !"0".equals(isDimension);
            view.setEnable(dimension && !freeze, row, "fieldtag");
        }
    }
}

package kd.swc.hsas.business.salaryrpt;

import java.util.Map;

import com.alibaba.fastjson.JSON;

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
}

package kd.swc.hsas.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;

/**
 * 工资条发布帮助类
 * 重新发布弹窗：radiogroupfield 为"1"时使用所选显示方案 salaryview 重发，为"2"时沿用原显示方案
 */
public class PaySalarySlipHelper {

    /**
     * 显示方案变化：清空方案时只能沿用原方案
     */
    public static void setSalaryViewValue(IFormView view, IDataModel model, DynamicObject salaryView) {
        if (salaryView == null) {
            model.setValue("radiogroupfield", "2");
        }
        view.setEnable(salaryView != null, "radiogroupfield");
    }

    /**
     * 发布前校验：选择使用新显示方案时必须有显示方案
     */
    public static boolean checkValue(IDataModel model, IFormView view) {
        DynamicObject data = model.getDataEntity();
        if ("1".equals(data.getString("radiogroupfield")) && data.getDynamicObject("salaryview") == null) {
            view.showTipNotification(ResManager.loadKDString("请选择工资条显示方案。", "PaySalarySlipHelper_0", "swc-hsas-business"));
            return false;
        }
        return true;
    }

    public static CalSalarySlipViewDTO getCalSalarySlipViewDTO(DynamicObject data) {
        CalSalarySlipViewDTO dto = new CalSalarySlipViewDTO();
        DynamicObject salaryView = data.getDynamicObject("salaryview");
        dto.setSalarySlipViewId(salaryView == null ? null : (Long) salaryView.getPkValue());
        return dto;
    }
}

/*
 * A base form plugin for the payslip publish dialog that loads the id and name of the
 * hsas_salaryslipview record named by the caller's salaryViewId parameter.
 */
package kd.swc.hsas.formplugin.web.cal.salarypay;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 发布工资条弹窗基类：调用方传入的工资条显示方案（custom param salaryViewId）
 */
public class SalarySlipPayPlugin extends AbstractFormPlugin {

    /**
     * 发布时默认使用的工资条显示方案，未传入或已不存在时为空
     */
    protected DynamicObject getSalarySlipView() {
        Object viewId = getView().getFormShowParameter().getCustomParam("salaryViewId");
        if (viewId == null) {
            return null;
        }
        // The id goes through String so that a Long or a numeric String parameter both parse. A
        // non-numeric value throws NumberFormatException.
        return new SWCDataServiceHelper("hsas_salaryslipview").queryOne("id,name", Long.valueOf(String.valueOf(viewId)));
    }
}

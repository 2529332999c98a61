package kd.swc.hsas.business.payrolltask.service;

import java.util.Date;

import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 薪资核算任务服务
 */
public class PayRollTaskService {

    public static PayRollTaskService createInstance() {
        return new PayRollTaskService();
    }

    /**
     * 选择核算组在某日有效的场景记录(hsas_payrollgrpschis)的列表
     */
    public ListShowParameter getPayRollGroupEntityInfoShowParameter(Long payRollGrpId, Date date) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId("hsas_payrollgrpschis");
        showParameter.setLookUp(true);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("payrollgroup.id", "=", payRollGrpId));
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("bsed", "<=", date));
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("bsled", ">=", date));
        return showParameter;
    }

    /**
     * 按期间类型过滤可选的薪酬核算期间(字段 period)
     */
    public void checkPeriodTypeInfoAndSetFilterForPeriod(AbstractFormPlugin plugin, Long periodTypeId) {
        BasedataEdit period = plugin.getView().getControl("period");
        period.addBeforeF7SelectListener(evt -> evt.addCustomQFilter(new QFilter("periodtype.id", "=", periodTypeId)));
    }
}

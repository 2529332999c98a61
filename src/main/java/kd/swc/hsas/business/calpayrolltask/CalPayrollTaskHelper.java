package kd.swc.hsas.business.calpayrolltask;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * 薪资核算任务的页面帮助类
 */
public class CalPayrollTaskHelper {

    /**
     * 核算任务的核算名单（算薪表）列表页面，新页签打开
     */
    public static FormShowParameter getCalTableListForm(String parentPageId, Long taskId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("hsas_calpersonlist");
        parameter.setBillFormId("hsas_calperson");
        parameter.setParentPageId(parentPageId);
        parameter.setCustomParam("payrolltaskdataid", taskId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}

package kd.swc.hsas.business.calpayrolltask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算任务帮助类
 */
public class CalPayrollTaskHelper {

    /**
     * 核算名单列表(某核算任务的核算人员)，在主页签中打开
     */
    public static ListShowParameter getCalTableListForm(String parentPageId, Long taskId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hsas_calpersonlist");
        showParameter.setBillFormId("hsas_calperson");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setPageId(parentPageId + "_" + taskId);
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,number,name", taskId);
        if (task != null) {
            showParameter.setCaption(task.getString("name"));
            showParameter.setCustomParam("payrolltaskdatanumber", task.getString("number"));
        }
        showParameter.setCustomParam("payrolltaskdataid", taskId);
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("caltask.id", "=", taskId));
        return showParameter;
    }
}

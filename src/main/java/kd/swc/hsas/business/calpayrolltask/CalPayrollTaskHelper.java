package kd.swc.hsas.business.calpayrolltask;

import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 核算任务帮助类
 */
public class CalPayrollTaskHelper {

    /**
     * 在新页签打开核算任务的核算名单（hsas_calperson列表，任务id经payrolltaskdataid传入）
     */
    public static void openCalPersonListView(AbstractFormPlugin plugin, Long taskId) {
        ListShowParameter show = new ListShowParameter();
        show.setBillFormId("hsas_calperson");
        show.setFormId("hsas_calpersonlist");
        show.setCustomParam("payrolltaskdataid", taskId);
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(show);
    }
}

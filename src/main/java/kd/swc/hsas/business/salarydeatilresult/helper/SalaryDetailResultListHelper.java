package kd.swc.hsas.business.salarydeatilresult.helper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资明细结果列表帮助类
 */
public class SalaryDetailResultListHelper {

    /**
     * 按核算结果模板打开核算任务的薪资明细结果页面，任务不存在时为null
     */
    public static FormShowParameter openCalResultDetailPage(Long calResultTplId, Long calTaskId, String parentPageId) {
        if (!new SWCDataServiceHelper("hsas_calpayrolltask").isExists(calTaskId)) {
            return null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_salarydetailresult");
        parameter.setParentPageId(parentPageId);
        parameter.setCustomParam("calResultTplId", calResultTplId);
        parameter.setCustomParam("calTaskId", calTaskId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}

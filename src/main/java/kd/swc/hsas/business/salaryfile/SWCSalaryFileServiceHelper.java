package kd.swc.hsas.business.salaryfile;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 薪资档案服务帮助类
 */
public class SWCSalaryFileServiceHelper {

    private static final String SALARY_FILE = "hsas_salaryfile";

    /**
     * 打开薪资档案
     *
     * @param salaryFileId 薪资档案id
     * @param view 当前页面
     * @param readOnly "true"时以查看状态打开
     */
    public static void assembleSalaryFileDataAndOpenFormView(Long salaryFileId, IFormView view, String readOnly) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(SALARY_FILE);
        showParameter.setPkId(salaryFileId);
        showParameter.setCustomParam("salaryfileid", salaryFileId);
        showParameter.setCustomParam("readOnly", readOnly);
        showParameter.setStatus(Boolean.parseBoolean(readOnly) ? OperationStatus.VIEW : OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
    }
}

package kd.swc.hsas.business.dataport;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 人员薪资档案导入导出的页面工具
 */
public class PersonImportHelper {

    /**
     * 打开导出进度页面，导出当前列表页面缓存中的选中档案（selectIds）或全部档案
     *
     * @param isExportAll 是否导出全部
     * @param view 要导出的列表页面
     */
    public static void openExportingPage(boolean isExportAll, IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_salaryfile_exporting");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("hastaxfileperm", Boolean.valueOf(view.getPageCache().get("hastaxfileperm")));
        showParameter.setCustomParam("entityName", ResManager.loadKDString("薪资档案", "PersonImportHelper_0", "swc-hsas-business"));
        // 回调给要导出的页签
        showParameter.setCustomParam("targetpageid", view.getPageId());
        showParameter.setCustomParam("isexportall", isExportAll);
        showParameter.setCustomParam("isimport", false);
        view.showForm(showParameter);
    }
}

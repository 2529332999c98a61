/*
 * Page helpers for the salary file list's import and export. They open the modal export progress
 * page with the parameters its task reads back, cut a file name from a storage url, and describe
 * the two salary file import templates by entity, caption and columns.
 */
package kd.swc.hsas.business.dataport;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;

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
        // Boolean.valueOf reads a missing cache value, or anything other than true in any letter
        // case, as false.
        showParameter.setCustomParam("hastaxfileperm", Boolean.valueOf(view.getPageCache().get("hastaxfileperm")));
        showParameter.setCustomParam("entityName", ResManager.loadKDString("薪资档案", "PersonImportHelper_0", "swc-hsas-business"));
        // 回调给要导出的页签
        showParameter.setCustomParam("targetpageid", view.getPageId());
        showParameter.setCustomParam("isexportall", isExportAll);
        showParameter.setCustomParam("isimport", false);
        view.showForm(showParameter);
    }

    /**
     * 导入文件名：地址最后一个“/”之后的部分
     */
    public static String getImportFileName(String url) {
        // With no slash, lastIndexOf gives -1 and the whole url is returned; tmp/a/x.xlsx gives
        // x.xlsx.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * 薪资档案导入模板的实体和列
     */
    public static ImportEntityRel getSalaryFileImportEntityRel() {
        return new ImportEntityRel("hsas_salaryfile",
            ResManager.loadKDString("薪资档案", "PersonImportHelper_0", "swc-hsas-business"), Arrays.asList("number", "name"));
    }

    /**
     * 薪资档案带扣税记录导入模板的实体和列
     */
    public static ImportEntityRel getSalaryAndTaxTempImportEntityRel() {
        // Same entity and caption as the plain template, with an extra addtaxfilecheckbox column
        // after number and name.
        return new ImportEntityRel("hsas_salaryfile",
            ResManager.loadKDString("薪资档案", "PersonImportHelper_0", "swc-hsas-business"), Arrays.asList("number", "name", "addtaxfilecheckbox"));
    }
}

/*
 * When new data is created, fills salaryfile from the caller's customvariables map under
 * salaryfileid, and employee from currentObjectPKId.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 薪资档案右侧页面：展示打开方传入的薪资档案（customvariables.salaryfileid）及其人员（currentObjectPKId）
 */
public class FileRightPagePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customVariables = parameter.getCustomParam("customvariables");
        // The customvariables map is optional. Without it salaryfile is left unset, while employee
        // is still filled.
        if (customVariables != null) {
            this.getModel().setValue("salaryfile", customVariables.get("salaryfileid"));
        }
        this.getModel().setValue("employee", parameter.getCustomParam("currentObjectPKId"));
    }
}

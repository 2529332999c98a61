/*
 * When new data is created, fills employee and salaryfile from the caller's personid and
 * salaryfileid parameters.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 人员薪资档案预览（薪资档案页面的人员信息头）：展示打开方传入的人员（personid）及薪资档案（salaryfileid）
 */
public class PersonFilePreviewPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        this.getModel().setValue("employee", parameter.getCustomParam("personid"));
        this.getModel().setValue("salaryfile", parameter.getCustomParam("salaryfileid"));
    }
}

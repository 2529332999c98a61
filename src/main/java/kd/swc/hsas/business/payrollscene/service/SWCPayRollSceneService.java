package kd.swc.hsas.business.payrollscene.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算场景服务
 */
public class SWCPayRollSceneService {

    public static SWCPayRollSceneService createInstance() {
        return new SWCPayRollSceneService();
    }

    /**
     * 默认的核算后处理方案
     */
    public Long getDefaultSchemeAfterCal() {
        DynamicObject scheme = new SWCDataServiceHelper("hsas_schemeaftercal").queryOriginalOne("id",
                new QFilter[] {new QFilter("isdefault", "=", Boolean.TRUE)});
        return scheme == null ? 0L : scheme.getLong("id");
    }

    /**
     * 核算任务的薪资核算场景版本所用的核算后处理方案
     */
    public DynamicObject getAfterCalObjByTask(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        if (task == null || task.getDynamicObject("payrollscenev") == null) {
            return null;
        }
        DynamicObject sceneV = new SWCDataServiceHelper("hsas_payrollscenev").queryOne(task.getDynamicObject("payrollscenev").getPkValue());
        DynamicObject scheme = sceneV == null ? null : sceneV.getDynamicObject("schemeaftercal");
        return scheme == null ? null : new SWCDataServiceHelper("hsas_schemeaftercal").queryOne(scheme.getPkValue());
    }

    /**
     * 为多个基础资料字段注册F7选择监听
     */
    public void multiSetBeforeF7SelectListener(AbstractFormPlugin plugin, String[] fieldKeys) {
        for (String fieldKey : fieldKeys) {
            BasedataEdit edit = plugin.getView().getControl(fieldKey);
            if (edit != null) {
                edit.addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
            }
        }
    }

    /**
     * 以弹窗打开表单，关闭时回调打开它的插件
     */
    public void openPopupOfF7Name(String formId, AbstractFormPlugin plugin, String caption, boolean hasRight) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new kd.bos.form.CloseCallBack(plugin, formId));
        plugin.getView().showForm(parameter);
    }
}

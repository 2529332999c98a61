/*
 * Serves the backup list of calculation persons: before binding, it looks up the payroll task
 * named by the "caltaskid" param and sets the tab title to the caption plus that task's name.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 核算人员-备份列表插件
 */
public class CalPersonBakList extends SWCDataBaseList{

    @Override
    public void beforeBindData(EventObject e) {
        Long calTaskId = (Long)getView().getFormShowParameter().getCustomParam("caltaskid");
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter idFilter = new QFilter("id", "=", calTaskId);
        DynamicObject calTaskDy = calTaskHelper.queryOne("name",
                new QFilter[]{idFilter});
        // A caption "Backup" and a task named "Jan" give the title "Backup - Jan".
        UpdateTabNameHelper.updateTabNameByWholeValue(getView(),
                getView().getFormShowParameter().getCaption() + " - " + calTaskDy.getString("name"));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

}

/*
 * Before binding, reads the calculation person and task ids passed by the caller and looks up the
 * marks for that one person in that task. It then adds one markentry row per mark, holding its
 * reason and creation time.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultMarkListHelper;

/**
 * 核算名单标记详情：一个核算人员在核算任务中的标记
 */
public class CalPersonMarkListPlugin extends AbstractFormPlugin {

    private static final String KEY_MARKENTRY = "markentry";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Both parameters are cast to Long. calPersonId also has to be non-null because it is
        // unboxed into the long array below.
        Long calPersonId = (Long) parameter.getCustomParam("calPersonId");
        Long calTaskId = (Long) parameter.getCustomParam("calTaskId");
        SalaryDetailResultMarkListHelper helper = new SalaryDetailResultMarkListHelper();
        DynamicObject[] marks = helper.getSelectMarkInfoByCalPersonIds(new long[] {calPersonId}, calTaskId);
        for (DynamicObject mark : marks) {
            // Rows are added in the order the helper returns the marks.
            int row = this.getModel().createNewEntryRow(KEY_MARKENTRY);
            this.getModel().setValue("markreason", mark.getString("markreason"), row);
            this.getModel().setValue("marktime", mark.getDate("createtime"), row);
        }
    }
}

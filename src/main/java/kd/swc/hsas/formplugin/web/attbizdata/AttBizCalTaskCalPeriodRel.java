/*
 * Usage-detail list for attendance business data; the OK button is hidden after each data bind, so
 * the list only shows records.
 */
package kd.swc.hsas.formplugin.web.attbizdata;

import java.util.EventObject;

import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 考勤业务数据“使用详情”查询列表插件：只用于查看核算任务与期间的使用记录，不回填选择结果。
 */
public class AttBizCalTaskCalPeriodRel extends SWCDataBaseList {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, "btnok");
    }
}

/*
 * Before binding, fills the datasource and empnumber fields from the hsas_employee row whose id is
 * the employee custom parameter.
 */
package kd.swc.hsas.formplugin.web.basedata.personhr;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;

/**
 * @Description 身份信息变更编辑页面
 */
public class PersonInfoViewEdit extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        IDataModel dataModel = this.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        Long employeeId = (Long) this.getView().getFormShowParameter().getCustomParam("employee");

        // Nothing is filled when there is no data entity or no employee parameter.
        if (null == dataEntity || null == employeeId) {
            return;
        }

        SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hsas_employee");
        QFilter idFilter = new QFilter("id", "=", employeeId);
        DynamicObject[] empDys = empHelper.query("empnumber, datasource", new QFilter[]{idFilter});

        // When no row matches, the fields keep their current values; otherwise only the first
        // returned row is used.
        if (SWCArrayUtils.isEmpty(empDys)) {
            return;
        }

        dataModel.setValue("datasource", empDys[0].get("datasource"));
        dataModel.setValue("empnumber", empDys[0].get("empnumber"));
    }

}

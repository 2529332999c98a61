/*
 * Dialog for manually adjusting one accumulated result value. Before binding, it takes the current
 * value and a decimal scale from the opening form's custom parameters, applies the scale to the
 * before and after fields, and shows the old value. On OK, it requires an adjusted value and
 * passes it with the result id, person index id, employee and salary file to
 * AccResultCheckService.checkDataAndSave. On success it notifies and refreshes the parent view,
 * then closes; any exception is shown to the user and the operation is cancelled.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.accumulator.AccResultCheckService;

public class AdjustDataPlugin extends AbstractFormPlugin {


    public static final String DONOTHING_OK = "donothing_ok";

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter parameter = getView().getFormShowParameter();
        BigDecimal oldValue =  (BigDecimal)parameter.getCustomParam("resultValue");
        Integer scale = (Integer)parameter.getCustomParam("scale");

        // 按传入精度设置调整前后字段的小数位
        HashMap<String, Object> mapHead = Maps.newHashMap();
        HashMap<String, Object> map = Maps.newHashMap();
        // Sets the "sc" entry of the field's item metadata to the passed scale; both fields get
        // the same map, so the adjusted value uses the same decimal places as the original.
        map.put("sc", scale);
        mapHead.put("item", map);
        getView().updateControlMetadata("oldresultvalue", mapHead);
        getView().updateControlMetadata("newresultvalue", mapHead);

        getModel().setValue("oldresultvalue",oldValue);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (DONOTHING_OK.equals(operate.getOperateKey())) {
            BigDecimal value = getModel().getDataEntity().getBigDecimal("newresultvalue");
            // A blank adjusted value is rejected with a tip, and the operation is cancelled before
            // any service call.
            if (value == null){
                getView().showTipNotification(ResManager.loadKDString("调整后累计结果值不能为空。", "AdjustDataPlugin_0", "swc-hsas-formplugin"));
                args.setCancel(true);
                return;
            }
            FormShowParameter parameter = getView().getFormShowParameter();
            Long accResultId = (Long)parameter.getCustomParam("accResultId");
            Long employeeId = (Long)parameter.getCustomParam("employee");
            String salaryFileIdStr = (String)parameter.getCustomParam("salaryfile");
            Long personIndexId = (Long)parameter.getCustomParam("personindexid");

            Map<String ,Long> personMap = new HashMap<>(2);
            personMap.put("employee",employeeId);
            // The salary file id comes in as a string custom parameter and is parsed to a long;
            // employee id is stored unchanged under the employee key.
            personMap.put("salaryfile",Long.parseLong(salaryFileIdStr));

            AccResultCheckService checkService = new AccResultCheckService();
            try {
                checkService.checkDataAndSave(accResultId,value,personIndexId,personMap);

                IFormView parentView = getView().getParentView();
                if (parentView != null){
                    parentView.showSuccessNotification(ResManager.loadKDString("调整成功！", "AdjustDataPlugin_1", "swc-hsas-formplugin"));
                    // The parent list is refreshed, and sendFormAction then sends the parent's
                    // queued notification and refresh to the client before this dialog closes.
                    parentView.invokeOperation("refresh");
                    getView().sendFormAction(parentView);
                }
                getView().close();
            }catch (Exception ex){
                // Any validation or save failure is shown as the exception message; cancelling
                // keeps the dialog open so the value can be corrected.
                getView().showTipNotification(ex.getMessage());
                args.setCancel(true);
                return;
            }
        }
    }


}

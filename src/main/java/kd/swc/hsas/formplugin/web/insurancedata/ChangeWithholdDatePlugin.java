/*
 * Confirms the withhold year-month adjustment dialog: after the donothing_ok operation it checks
 * the current user's permission and data right, and only if both pass returns the entered
 * withholddate and withholdtype to the parent view and closes. The two map keys match those read
 * by InsuranceDataList.closedCallBack.
 */
package kd.swc.hsas.formplugin.web.insurancedata;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 调整代扣年月
 * */
public class ChangeWithholdDatePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Only the listener is registered here; the confirm logic runs in afterDoOperation for the
        // donothing_ok key.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "donothing_ok":
                // The user is checked against fixed permission identifiers; on failure nothing is
                // returned and the dialog stays open.
                boolean hasPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),"/UHMBBGZQ65X", "hsas_insurancedata","3Q7TKGWMZR10");
                if (!hasPerm){
                    this.getView().showErrorNotification(ResManager.loadKDString("无“社保数据查询”的“调整代扣年月”权限，请联系管理员。","ChangeWithholdDatePlugin_0","swc-hsas-formplugin", new Object[0]));
                    return;
                }
                //判断用户是否被修改
                boolean ischanged = SWCPermissionServiceHelper.checkCancelDataRight(getView());
                // A true result also leaves the dialog open without returning data.
                if (ischanged) {
                    return;
                }
                Date withholddate =  this.getModel().getDataEntity().getDate("withholddate");
                String withholdtype =  this.getModel().getDataEntity().getString("withholdtype");
                Map<String, String> data = new HashMap<>(16);
                // Only year and month are kept, as a zero-padded yyyy-MM string.
                data.put("withholddate",  SWCDateTimeUtils.format(withholddate,"yyyy-MM"));
                data.put("withholdtype",  withholdtype);
                // Data is handed back before close so the parent's close callback can read it.
                this.getView().returnDataToParent(data);
                this.getView().close();
                break;
        }
    }
}

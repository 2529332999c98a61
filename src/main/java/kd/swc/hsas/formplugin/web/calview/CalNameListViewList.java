/*
 * Shows a notice after a submit or audit operation on this list when the operation's options carry
 * isShowRemindMsg set to "1".
 */
package kd.swc.hsas.formplugin.web.calview;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class CalNameListViewList extends SWCDataBaseList {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String fieldKey = afterDoOperationEventArgs.getOperateKey();
        if (SWCStringUtils.equals(fieldKey, "submit") || SWCStringUtils.equals(fieldKey, "audit")) {
            FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
            // The option defaults to an empty string, so a missing variable, like any value other
            // than "1", shows no message.
            String isShowRemindMsg = formOperate.getOption().getVariableValue("isShowRemindMsg", "");
            if (SWCStringUtils.equals(isShowRemindMsg, "1")) {
                this.getView()
                        .showMessage(ResManager.loadKDString("字段配置存在变更，现已同步更新字段选择。", "CalNameListViewList_0", "swc-hsas-formplugin", new Object[0]));
            }

        }
    }

}

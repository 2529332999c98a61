/*
 * Before the custom export by selected fields runs on this list, checks the current user's
 * permission on hsas_previewpersonlist. When the permission is missing, the export is cancelled
 * and a no-permission message is shown. Other operations pass through unchanged.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsas.business.person.PersonPermissionHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 预览人员名单
 *
 */
public class PreviewPersonListPlugin extends AbstractListPlugin {

    private static final String BTN_EXPORT = "btnexport";

    private static final String EXPORTLISTBYSELECTFIELDS = "exportlistbyselectfields";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // The event source is cast to FormOperate to read the key of the operation being run.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 自定义导出
        if (SWCStringUtils.equals(operateKey, EXPORTLISTBYSELECTFIELDS)) {
            // 校验导出权限
            boolean isHasPerm = SWCPermissionServiceHelper.hasPerm(Long.parseLong(RequestContext.get().getUserId()),
                    "/UHMBBGZQ65X", "hsas_previewpersonlist", "4730fc9f000004ae");
            if (!isHasPerm) {
                // Cancelling here stops the export; the message is built by PersonPermissionHelper
                // from two localized strings.
                args.setCancel(true);
                this.getView().showErrorNotification(PersonPermissionHelper.getNoPermTips(ResManager.loadKDString("\u9884\u89c8\u4eba\u5458\u5217\u8868",
                        "PreviewPersonListPlugin_1", "swc-hsas-formplugin", new Object[0]), ResManager.loadKDString("\u5bfc\u51fa",
                        "PreviewPersonListPlugin_2", "swc-hsas-formplugin", new Object[0])));
            }
        }
    }

}

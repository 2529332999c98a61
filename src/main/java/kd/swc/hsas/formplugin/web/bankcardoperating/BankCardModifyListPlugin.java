/*
 * Handles the list button that changes a bank card without maintaining fields or touching pay
 * settings. After the operation runs, givePermissonIfByThemselves reads two custom params of the
 * view ("parententitynumber" and "acctmodifyway"). The user may go on if it is their own change
 * from the account-modify bill, or if a permission check passes. In that case the inherited
 * openHisChangePage opens the change form for the focused row, with flags taken from the same two
 * params.
 */
package kd.swc.hsas.formplugin.web.bankcardoperating;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class BankCardModifyListPlugin extends BankCardOpUpdateSettingPlugin{

    public static final Log logger = LogFactory.getLog(BankCardModifyListPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch(key) {
           // Only this operation key is handled; every other key falls through to the empty
           // default.
           case "donothing_listchange_noper":
               //处理“只是不维护字段,不做任何关于人员发放设置的操作”的按钮，本人操作时跳过权限校验。
               boolean hasright = givePermissonIfByThemselves();
               if(hasright) {
                   FormShowParameter perBankCardShowParameter = getView().getFormShowParameter();
                   String parentEntityNumber = (String)perBankCardShowParameter.getCustomParam("parententitynumber");
                   int acctmodifyway = (int) perBankCardShowParameter.getCustomParam("acctmodifyway");
                   // isUpdate is false only when the parent is "hsas_acctmodifybill", and hasRight
                   // is true only when acctmodifyway is 1. Example: parent "hsas_acctmodifybill"
                   // with way 1 gives isUpdate=false, hasRight=true. Any other parent with way 2
                   // and the permission granted gives isUpdate=true, hasRight=false.
                   openHisChangePage(getSelectedPK(),(!"hsas_acctmodifybill".equals(parentEntityNumber)),(1==acctmodifyway));
               }
               break;
            default:
        }
    }

    /**
     * 如果是“只是不维护字段,不做任何关于人员发放设置的操作”，那么查看是否是自己对自己进行操作。
     */
    private boolean givePermissonIfByThemselves(){
        FormShowParameter perBankCardShowParameter = getView().getFormShowParameter();
        String parententitynumber = (String)perBankCardShowParameter.getCustomParam("parententitynumber");
        int acctmodifyway = (int) perBankCardShowParameter.getCustomParam("acctmodifyway");
        // Both conditions must hold for the self-operation path, and that path skips the
        // permission lookup entirely.
        if (acctmodifyway == 1 && parententitynumber.equals("hsas_acctmodifybill")) {
            logger.info("get listchange right for modifying by themselves");
            return true;
        }else{
            logger.info("can not get listchange right for modifying by others");
            long userId = RequestContext.get().getCurrUserId();
            String permId = "4715a0df000000ac";
            // Checks the current user's permission on "hsas_perbankcardadd" with the fixed app and
            // permission ids above.
            boolean changeFlag = SWCPermissionServiceHelper.hasPerm(userId,"/UHMBBGZQ65X", "hsas_perbankcardadd", permId);
            if(!changeFlag){
                // Returning false makes afterDoOperation skip opening the change form, so this
                // notification is the user's only feedback.
                getView().showErrorNotification(ResManager.loadKDString("无“银行卡”的“变更”权限，请联系管理员。", "BankCardModifyListPlugin_0", "swc-hsas-formplugin", new Object[0]));
                logger.info("don't have listchange right");
                return false;
            }else{
                logger.info("have listchange right though by others");
                return true;
            }
        }
    }

    private Long getSelectedPK() {
        // The cast assumes the plugin is attached to a list view. The key comes from the current
        // selected row only when a focused row exists, otherwise null is returned.
        IListView listView = (IListView) this.getView();
        if (listView.getFocusRowPkId() != null) {
            ListSelectedRow row = listView.getCurrentSelectedRowInfo();
            return (Long) row.getPrimaryKeyValue();
        }
        return null;
    }

}

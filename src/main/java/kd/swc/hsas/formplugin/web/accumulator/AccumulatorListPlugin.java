/*
 * Asks for confirmation before list rows are disabled, and adds an option to deletes from the
 * list. The first disable is cancelled and a confirm box is shown. On Yes, confirmCallBack invokes
 * disable again with the disable_acc option set, and that second run passes because disableConfirm
 * finds the option.
 */
package kd.swc.hsas.formplugin.web.accumulator;

import java.text.MessageFormat;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class AccumulatorListPlugin extends AbstractListPlugin {
    /**
     * Used both as the confirm callback id and as the option variable that marks a disable as
     * already confirmed.
     */
    private static final String DISABLE_ACC = "disable_acc";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if (SWCStringUtils.equals("disable", operateKey)) {
            disableConfirm(operate, args);
        } else if (SWCStringUtils.equals("delete", operateKey)) {
            // Puts hsas_cumulaterecord under ignorerefentityids in the delete operation's options;
            // the delete is not otherwise checked or changed here.
            operate.getOption().setVariableValue("ignorerefentityids",
                    "hsas_cumulaterecord");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        switch (callBackId) {
            case DISABLE_ACC:
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operateOption = OperateOption.create();
                    // disableConfirm only tests whether this variable is present, so the "true"
                    // value is never read.
                    operateOption.setVariableValue(DISABLE_ACC, "true");
                    this.getView().invokeOperation("disable", operateOption);
                }
                break;
            default:
                break;
        }
    }

    private void disableConfirm(FormOperate operate, BeforeDoOperationEventArgs args) {
        RefObject<String> afterConfirm = new RefObject<>();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();

        // A missing variable means the user has not been asked yet, so this run is cancelled and
        // the box is shown; when it is present nothing happens and the disable proceeds.
        if (!operate.getOption().tryGetVariableValue(DISABLE_ACC, afterConfirm)) {
            args.setCancel(true);
            String msg = ResManager.loadKDString("选中的{0}行记录禁用后，将导致累加器不可用。是否继续？","AccumulatorListPlugin_0",
                    "swc-hsas-formplugin", new Object[] {});
            // The selected row count fills {0}; three selected rows put 3 into the message.
            this.getView()
                    .showConfirm(
                            MessageFormat.format(msg, Integer.valueOf(selectedRows.size())),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener( DISABLE_ACC));
        }
    }

}

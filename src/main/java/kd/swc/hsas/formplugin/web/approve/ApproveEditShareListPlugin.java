/*
 * List for cancelling the sharing of selected approval bill templates. The toolbar item asks for
 * confirmation; on Yes the selected ids go to ApproveSettingHelper, a result is shown, the list is
 * refreshed and the parent is notified.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsas.business.approve.ApproveSettingHelper;

/**
 * 管理审批单据共享模板列表：取消选中模板的共享，关闭时通知父页面刷新
 */
public class ApproveEditShareListPlugin extends AbstractListPlugin {

    private static final String KEY_CANCELSHARE = "cancelshare";
    private static final String KEY_CANCELSHARECHECK = "cancelShareCheck";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (!KEY_CANCELSHARE.equals(evt.getItemKey())) {
            return;
        }
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // An empty selection only shows a tip and never opens the confirmation.
        if (selectedRows == null || selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要取消共享的审批单据模板。",
                    "ApproveEditShareListPlugin_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("确定取消共享选中的审批单据模板？",
                "ApproveEditShareListPlugin_1", "swc-hsas-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(KEY_CANCELSHARECHECK, this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (!KEY_CANCELSHARECHECK.equals(messageBoxClosedEvent.getCallBackId())
                || !MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        List<Long> pkIdList = new ArrayList<>(10);
        for (ListSelectedRow row : this.getSelectedRows()) {
            // The selected rows are read again at callback time, and each key is cast to Long.
            pkIdList.add((Long) row.getPrimaryKeyValue());
        }
        // The helper returns how many of the selected templates were not shared.
        int notShareNum = ApproveSettingHelper.setShareScheme(pkIdList);
        int size = pkIdList.size();
        // A result form appears only when some template was not shared; otherwise a success notice
        // is shown.
        if (0 < notShareNum) {
            // The pattern is loaded without arguments and then filled by MessageFormat, so 5
            // selected with 2 not shared gives 共5份审批单模板，3份取消共享成功，2份还未共享.
            FormShowParameter parameters = ApproveSettingHelper.getOperationResultParameter(MessageFormat.format(ResManager.loadKDString("共{0}份审批单模板，{1}份取消共享成功，{2}份还未共享，无需取消共享。", "CalApproveBillTplEdit_6", "swc-hsas-formplugin", new Object[0]), size, size - notShareNum, notShareNum));
            this.getView().showForm(parameters);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("取消共享成功", "CalApproveBillTplEdit_4", "swc-hsas-formplugin", new Object[0]));
        }
        // The list is refreshed in both cases before the parent is told.
        this.getView().invokeOperation("refresh");
        // 父页面收到返回的Map即刷新模板列表
        this.getView().returnDataToParent(new HashMap<String, Object>(1));
    }
}

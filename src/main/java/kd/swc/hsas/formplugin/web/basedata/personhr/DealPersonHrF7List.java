/*
 * Lets a user confirm which people to sync from an HR person list and hands that choice back to
 * the page that opened it. Clicking the sync item counts the list's rows and stores the count in
 * the form's custom parameters. With rows selected, it returns them at once. With no selection, it
 * first asks for confirmation, and confirmCallBack continues along the same return path.
 * returnDataToParent logs the operation on the parent view, builds a result map from either the
 * selected keys or the current list filters, then closes this view.
 */
package kd.swc.hsas.formplugin.web.basedata.personhr;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.personhr.SyncPersonHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @description 同步HR人员信息列表插件
 */
public class DealPersonHrF7List extends SWCDataBaseList {

    /**
     * Callback id that links the dialog opened in itemClick to the check in confirmCallBack, so
     * the literal passed when the dialog is created must keep the same value.
     */
    private static final String KEY_SYNC_ALLPERSON = "syncallperson";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "syncdata":
                BillList list = this.getControl("billlistap");
                // The count follows the list's current filters, so zero means nothing would be
                // synced and the click stops after showing a tip.
                int dataCount = list.queryBillDataCount();
                if (dataCount == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("\u672a\u67e5\u8be2\u51fa\u6570\u636e\uff0c\u8bf7\u91cd\u65b0\u786e\u5b9a\u9700\u540c\u6b65\u7684\u4eba\u5458\u6570\u636e\u8303\u56f4\u3002", "DealPersonHrF7List_0",
                                    "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                customParams.put("dataCount", dataCount);
                // Caching the show parameter keeps the stored dataCount available when
                // returnDataToParent reads it back, including after the confirmation dialog
                // closes.
                this.getView().cacheFormShowParameter();
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                Object[] empIdList = selectedRows.getPrimaryKeyValues();
                // An empty selection stands for the whole filtered list, so the user must confirm
                // first, and the message includes dataCount, for example 120 rows.
                if (empIdList == null || empIdList.length == 0) {
                    ConfirmCallBackListener confirmCallBacks =
                            new ConfirmCallBackListener("syncallperson");
                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                    String msg = ResManager
                            .loadKDString(
                                    "\u5c06\u540c\u6b65\u5217\u8868\u6240\u6709\u6570\u636e\uff08{0}\u6761\uff09\uff0c\u786e\u5b9a\u540c\u6b65\uff1f",
                                    "DealPersonHrF7List_1", "swc-hsas-formplugin",
                                    new Object[] {dataCount});
                    this.getView().showConfirm(msg, options, confirmCallBacks);
                } else {
                    returnDataToParent("syncdata");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 获取调用showConfirm时标识该对话框的参数callBackId
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only a Yes result from the dialog with this callback id leads to the return, and any
        // other result or id leaves the view open.
        if (KEY_SYNC_ALLPERSON.equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            returnDataToParent("syncdata");
        }
    }

    /**
     * @param bizOp
     * @return void
     * @Description 将值返回前页面并关闭
     */
    private void returnDataToParent(String bizOp) {
        // 记录操作日志
        SWCOpLogServiceHelper.addOpLog(this.getView().getParentView(),
                "donothing_syncpersonnew", null,
                new MultiLangEnumBridge("\u540c\u6b65\u6210\u529f", "DealPersonHrF7List_3",
                        "swc-hsas-formplugin"), new String[0]);
        // The map carries dataCount in both branches, plus empIdList when ids are known, and
        // qFilters when nothing was selected.
        Map<String, Object> returnData = new HashMap<>(16);
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] empIdList = selectedRows.getPrimaryKeyValues();
        if (empIdList == null || empIdList.length < 1) {
            // 未选择任何行，取列表过滤条件
            // 2.1.取过滤条件
            ListShowParameter showParameter =
                    (ListShowParameter) this.getView().getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            returnData.put("qFilters", qFilters);
            // 2.2.取统计数量
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // A missing count falls back to 0. At 50 rows or fewer the ids are queried here, so 30
            // rows send back 30 ids, while 51 rows send back only qFilters and dataCount.
            int dataCount = (int)customParams.getOrDefault("dataCount", 0);
            if (dataCount <= 50) {
                List<Long> empIdListAll = SyncPersonHelper.queryEmpIds(qFilters);
                // A null or empty query result leaves empIdList out of the map entirely.
                if (empIdListAll != null && empIdListAll.size() >= 1) {
                    returnData.put("empIdList", empIdListAll);
                }
            }
            returnData.put("dataCount", dataCount);
        } else {
            // Selected keys are returned as they are, and the count is the size of the selection,
            // so 3 selected rows give a dataCount of 3, not the list total.
            returnData.put("empIdList", Arrays.asList(empIdList));
            returnData.put("dataCount", empIdList.length);
        }
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

}

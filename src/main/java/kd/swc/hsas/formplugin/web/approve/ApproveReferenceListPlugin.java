/*
 * List for choosing a shared approval bill template to reference: the save item returns the chosen
 * template's id and name, tagged with operation savereference, and closes the list.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 引用审批单据共享模板列表：引用选中的共享模板，返回其id和名称
 */
public class ApproveReferenceListPlugin extends AbstractListPlugin {

    private static final String KEY_SAVEREFERENCE = "savereference";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (!KEY_SAVEREFERENCE.equals(evt.getItemKey())) {
            return;
        }
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // With nothing selected, a tip is shown and the list stays open.
        if (selectedRows == null || selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要引用的审批单据共享模板。",
                    "ApproveReferenceListPlugin_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // Only the first selected row is used, and any other selected rows are ignored.
        ListSelectedRow row = selectedRows.get(0);
        Map<String, Object> returnData = new HashMap<>(3);
        // Identifies the returned data as coming from the savereference item.
        returnData.put("operation", KEY_SAVEREFERENCE);
        returnData.put("operaresultId", row.getPrimaryKeyValue());
        returnData.put("operaresultName", row.getName());
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}

// Stand-in for the host platform's class of this name: an open list form.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class ListView extends AbstractListView {
    public ListView(FormShowParameter parameter, IFormView parent) {
        super(parameter, parent);
        if (parameter instanceof kd.bos.list.ListShowParameter) {
            // plugins the caller added to this list (addCustPlugin) load after the metadata's
            // a list template (bos_list) shown for a bill form first loads that form's list plugins ("listPlugins")
            java.util.List<String> names = new java.util.ArrayList<>();
            com.alibaba.fastjson.JSONObject billForm = kd.bos.host.Metadata.form(((kd.bos.list.ListShowParameter) parameter).getBillFormId());
            if (meta.getString("entity") == null && billForm != null && billForm.getJSONArray("listPlugins") != null) {
                names.addAll(billForm.getJSONArray("listPlugins").toJavaList(String.class));
            }
            names.addAll(((kd.bos.list.ListShowParameter) parameter).getCustPlugins());
            for (String name : names) {
                try {
                    kd.bos.form.plugin.AbstractFormPlugin plugin = (kd.bos.form.plugin.AbstractFormPlugin) Class.forName(name)
                        .getDeclaredConstructor().newInstance();
                    plugin.setView(this);
                    plugins.add(plugin);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("plugin " + name, e);
                }
            }
        }
    }

    /**
     * An operation with a rule in the metadata's "operationRules" (when: field values a row must
     * have, "@user" the current user's id, set: values written to the rows that pass, message: why the others fail) runs on the
     * selected rows.
     */
    private kd.bos.entity.operate.result.OperationResult ruleOperation(com.alibaba.fastjson.JSONObject rule) {
        kd.bos.entity.operate.result.OperationResult result = new kd.bos.entity.operate.result.OperationResult();
        com.alibaba.fastjson.JSONObject when = rule.getJSONObject("when");
        com.alibaba.fastjson.JSONObject set = rule.getJSONObject("set");
        for (kd.bos.entity.datamodel.ListSelectedRow row : getSelectedRows()) {
            kd.bos.dataentity.entity.DynamicObject data = kd.bos.host.Store.get(getEntityId(), row.getPrimaryKeyValue());
            boolean pass = data != null;
            for (String field : when == null ? java.util.Collections.<String>emptySet() : when.keySet()) {
                // "@user": the current user's id (a row of one's own)
                Object wanted = "@user".equals(when.get(field)) ? (Object) kd.bos.context.RequestContext.get().getCurrUserId() : when.get(field);
                pass = pass && String.valueOf(wanted).equals(String.valueOf(data.get(field)));
            }
            if (pass) {
                for (String field : set == null ? java.util.Collections.<String>emptySet() : set.keySet()) {
                    data.set(field, set.get(field));
                }
                if (set != null && !set.isEmpty()) {
                    kd.bos.host.Store.save(getEntityId(), data);
                }
                result.getSuccessPkIds().add(row.getPrimaryKeyValue());
            } else {
                result.getAllErrorOrValidateInfo().add(new kd.bos.entity.operate.result.OperateErrorInfo(row.getPrimaryKeyValue(), rule.getString("message")));
            }
        }
        result.setBillCount(getSelectedRows().size());
        return result;
    }

    /**
     * Operation type "markdelete", the delete of data that keeps its rows: flags the selected rows
     * isdelete; rows already flagged are left out of the result. Other types as in AbstractListView.
     */
    @Override
    protected kd.bos.entity.operate.result.OperationResult doOperation(String type, String operateKey,
        kd.bos.dataentity.OperateOption option) {
        com.alibaba.fastjson.JSONObject rules = operationRules();
        com.alibaba.fastjson.JSONObject rule = rules == null ? null : rules.getJSONObject(operateKey);
        if (rule != null) {
            return ruleOperation(rule);
        }
        if ("service".equals(type)) {
            // the entity's operation run by the operation service on the selected rows (its server plugins' work)
            kd.bos.entity.operate.result.OperationResult result = new kd.bos.service.operation.OperationServiceImpl()
                .localInvokeOperation(operateKey, getEntityId(), getSelectedRows().getPrimaryKeyValues(), option);
            result.setBillCount(getSelectedRows().size());
            return result;
        }
        if (!"markdelete".equals(type)) {
            return super.doOperation(type, operateKey, option);
        }
        kd.bos.entity.operate.result.OperationResult result = new kd.bos.entity.operate.result.OperationResult();
        result.setBillCount(getSelectedRows().size());
        for (kd.bos.entity.datamodel.ListSelectedRow row : getSelectedRows()) {
            kd.bos.dataentity.entity.DynamicObject data = kd.bos.host.Store.get(getEntityId(), row.getPrimaryKeyValue());
            if (data != null && !data.getBoolean("isdelete")) {
                data.set("isdelete", Boolean.TRUE);
                kd.bos.host.Store.save(getEntityId(), data);
                result.getSuccessPkIds().add(row.getPrimaryKeyValue());
            }
        }
        return result;
    }

    /** A list template without its own entity (bos_list, a list template) lists the entity of its bill form. */
    @Override
    public String getEntityId() {
        String billForm = parameter instanceof kd.bos.list.ListShowParameter ? ((kd.bos.list.ListShowParameter) parameter).getBillFormId() : null;
        if (meta.getString("entity") == null && billForm != null) {
            return kd.bos.host.Metadata.entityOf(billForm);
        }
        return super.getEntityId();
    }

    private Object focusRowPkId;

    /**
     * After each read the page goes through the data provider and each cell through packageData; the
     * operation columns of the metadata's "operationColumns" (key: operation keys) get their items.
     */
    @Override
    public void refresh() {
        super.refresh();
        kd.bos.dataentity.entity.DynamicObjectCollection page = new kd.bos.dataentity.entity.DynamicObjectCollection(null, null, getRows());
        com.alibaba.fastjson.JSONObject operationColumns = meta.getJSONObject("operationColumns");
        for (kd.bos.dataentity.entity.DynamicObject row : page) {
            for (String key : operationColumns == null ? java.util.Collections.<String>emptySet() : operationColumns.keySet()) {
                java.util.ArrayList<kd.bos.form.operatecol.OperationColItem> items = new java.util.ArrayList<>();
                for (Object operation : operationColumns.getJSONArray(key)) {
                    items.add(new kd.bos.form.operatecol.OperationColItem(String.valueOf(operation)));
                }
                kd.bos.entity.datamodel.events.PackageDataEvent cell = new kd.bos.entity.datamodel.events.PackageDataEvent(
                    new kd.bos.entity.list.column.ColumnDesc(key), row, items);
                for (kd.bos.form.plugin.AbstractFormPlugin plugin : plugins) {
                    if (plugin instanceof kd.bos.list.plugin.AbstractListPlugin) {
                        ((kd.bos.list.plugin.AbstractListPlugin) plugin).packageData(cell);
                    }
                }
                kd.bos.host.Host.print("cell", "id=" + row.getPkValue() + " " + key + " = " + cell.getFormatValue());
            }
        }
    }

    @Override
    public Object getFocusRowPkId() {
        if (focusRowPkId == null && !getSelectedRows().isEmpty()) {
            return getSelectedRows().get(getSelectedRows().size() - 1).getPrimaryKeyValue();
        }
        return focusRowPkId;
    }

    /** A click on the link cell of a row: list plugins first; if none cancels, the row's bill opens. */
    public void clickLink(String fieldName, Object pk) {
        focusRowPkId = pk;
        select(java.util.Collections.singletonList(pk));
        kd.bos.list.BillList grid = new kd.bos.list.BillList();
        grid.setKey("billlistap");
        grid.setView(this);
        grid.setCurrentSelectedRowInfo(getSelectedRows().get(0));
        int rowIndex = 0;
        for (int i = 0; i < getRows().size(); i++) {
            if (String.valueOf(getRows().get(i).getPkValue()).equals(String.valueOf(pk))) {
                rowIndex = i;
            }
        }
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(
            new kd.bos.form.events.HyperLinkClickEvent(grid, fieldName, rowIndex));
        for (kd.bos.form.plugin.AbstractFormPlugin plugin : new java.util.ArrayList<>(plugins)) {
            if (plugin instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        if (!args.isCancel()) {
            kd.bos.bill.BillShowParameter show = new kd.bos.bill.BillShowParameter();
            show.setFormId(getBillFormId());
            show.setPkId(pk);
            show.setStatus(kd.bos.bill.OperationStatus.EDIT);
            showForm(show);
        }
    }

    /** The list's model, typed by its bill form's entity. */
    public kd.bos.entity.datamodel.IListModel getListModel() {
        return () -> kd.bos.entity.EntityMetadataCache.getDataEntityType(getBillFormId());
    }

    private final kd.bos.form.control.AbstractGrid.GridState listGridState = new kd.bos.form.control.AbstractGrid.GridState();

    /** The list grid's client state: its page and the indexes of the selected rows, and other client values by key. */
    @Override
    public kd.bos.form.control.AbstractGrid.GridState getGridState() {
        return listGridState;
    }

    /**
     * The metadata's "operationRules"; a list template (bos_list) without its own entity takes its bill
     * form's "listOperationRules" (the list operations' server-side effect, as its "listPlugins").
     */
    private com.alibaba.fastjson.JSONObject operationRules() {
        com.alibaba.fastjson.JSONObject rules = meta.getJSONObject("operationRules");
        String billForm = parameter instanceof kd.bos.list.ListShowParameter ? ((kd.bos.list.ListShowParameter) parameter).getBillFormId() : null;
        com.alibaba.fastjson.JSONObject form = rules != null || meta.getString("entity") != null ? null : kd.bos.host.Metadata.form(billForm);
        return form == null ? rules : form.getJSONObject("listOperationRules");
    }
}

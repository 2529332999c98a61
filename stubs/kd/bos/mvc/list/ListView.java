// Stand-in for the host platform's class of this name: an open list form.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class ListView extends AbstractListView {
    public ListView(FormShowParameter parameter, IFormView parent) {
        super(parameter, parent);
    }

    private java.util.List<kd.bos.list.IListColumn> columns = new java.util.ArrayList<>();
    private ListDataProvider dataProvider = new ListDataProvider();
    private Object focusRowPkId;

    /** Before the first read: plugins may reorder, drop or pin the columns and replace the data provider. */
    @Override
    protected void bindData(boolean loaded) {
        com.alibaba.fastjson.JSONArray declared = meta.getJSONArray("columns");
        for (int i = 0; declared != null && i < declared.size(); i++) {
            columns.add(new kd.bos.list.ListColumn(declared.getString(i), i));
        }
        String before = columns.toString();
        kd.bos.form.events.BeforeCreateListColumnsArgs columnsArgs = new kd.bos.form.events.BeforeCreateListColumnsArgs(columns);
        kd.bos.form.events.BeforeCreateListDataProviderArgs providerArgs = new kd.bos.form.events.BeforeCreateListDataProviderArgs();
        for (kd.bos.form.plugin.AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) plugin).beforeCreateListColumns(columnsArgs);
                ((kd.bos.list.plugin.AbstractListPlugin) plugin).beforeCreateListDataProvider(providerArgs);
            }
        }
        columns = columnsArgs.getListColumns();
        if (!before.equals(columns.toString())) {
            kd.bos.host.Host.print("columns", columns.toString());
        }
        if (providerArgs.getListDataProvider() != null) {
            dataProvider = providerArgs.getListDataProvider();
        }
        super.bindData(loaded);
    }

    /**
     * After each read the page goes through the data provider and each cell through packageData; the
     * operation columns of the metadata's "operationColumns" (key: operation keys) get their items.
     */
    @Override
    public void refresh() {
        super.refresh();
        dataProvider.setRows(getEntityId(), getRows());
        kd.bos.dataentity.entity.DynamicObjectCollection page = dataProvider.getData(0, getRows().size());
        kd.bos.entity.datamodel.events.BeforePackageDataEvent before = new kd.bos.entity.datamodel.events.BeforePackageDataEvent(this, page);
        for (kd.bos.form.plugin.AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof kd.bos.list.plugin.AbstractListPlugin) {
                ((kd.bos.list.plugin.AbstractListPlugin) plugin).beforePackageData(before);
            }
        }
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
            for (kd.bos.list.IListColumn column : columns) {
                kd.bos.entity.list.column.ColumnDesc desc = new kd.bos.entity.list.column.ColumnDesc(column.getListFieldKey());
                String shown = kd.bos.entity.datamodel.AbstractFormDataModel.show(row.get(column.getListFieldKey()));
                kd.bos.entity.datamodel.events.PackageDataEvent cell = new kd.bos.entity.datamodel.events.PackageDataEvent(desc, row, shown);
                for (kd.bos.form.plugin.AbstractFormPlugin plugin : plugins) {
                    if (plugin instanceof kd.bos.list.plugin.AbstractListPlugin) {
                        ((kd.bos.list.plugin.AbstractListPlugin) plugin).packageData(cell);
                    }
                }
                if (!shown.equals(kd.bos.entity.datamodel.AbstractFormDataModel.show(cell.getFormatValue()))) {
                    kd.bos.host.Host.print("cell", "id=" + row.getPkValue() + " " + column.getListFieldKey() + " = " + cell.getFormatValue());
                }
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
            showForm(show);
        }
    }

    /**
     * An operation with a rule in the metadata's "operationRules" (when: field values a row must
     * have, set: values written to the rows that pass, message: why the others fail) runs on the
     * selected rows; any other operation does its standard work.
     */
    @Override
    protected kd.bos.entity.operate.result.OperationResult doOperation(String type, String operateKey, kd.bos.dataentity.OperateOption option) {
        com.alibaba.fastjson.JSONObject rules = meta.getJSONObject("operationRules");
        com.alibaba.fastjson.JSONObject rule = rules == null ? null : rules.getJSONObject(operateKey);
        if (rule == null) {
            return super.doOperation(type, operateKey, option);
        }
        kd.bos.entity.operate.result.OperationResult result = new kd.bos.entity.operate.result.OperationResult();
        com.alibaba.fastjson.JSONObject when = rule.getJSONObject("when");
        com.alibaba.fastjson.JSONObject set = rule.getJSONObject("set");
        for (kd.bos.entity.datamodel.ListSelectedRow row : getSelectedRows()) {
            kd.bos.dataentity.entity.DynamicObject data = kd.bos.host.Store.get(getEntityId(), row.getPrimaryKeyValue());
            boolean pass = data != null;
            for (String field : when == null ? java.util.Collections.<String>emptySet() : when.keySet()) {
                pass = pass && String.valueOf(when.get(field)).equals(String.valueOf(data.get(field)));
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
}

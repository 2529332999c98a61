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
     * Operation type "markdelete", the delete of data that keeps its rows: flags the selected rows
     * isdelete; rows already flagged are left out of the result. Other types as in AbstractListView.
     */
    @Override
    protected kd.bos.entity.operate.result.OperationResult doOperation(String type, String operateKey,
        kd.bos.dataentity.OperateOption option) {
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
}

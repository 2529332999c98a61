// Stand-in for the host platform's class of this name: an operation of a form, its key, type and option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;
    private final String type;
    private OperateOption option;
    private final IFormView view;
    private ListSelectedRowCollection listSelectedData;

    public FormOperate(String operateKey, String type, OperateOption option, IFormView view) {
        this.operateKey = operateKey;
        this.type = type;
        this.option = option == null ? OperateOption.create() : option;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public IFormView getView() {
        return view;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    /** The operation's permission item: the metadata's "permItems" by operation key. */
    public String getPermissionItemId() {
        com.alibaba.fastjson.JSONObject items = view instanceof kd.bos.mvc.form.FormView
            ? ((kd.bos.mvc.form.FormView) view).getMeta().getJSONObject("permItems") : null;
        return items == null ? null : items.getString(operateKey);
    }

    private String operateName;

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    /** The operation's name: as set, else the metadata's "operationNames" by operation key, else the key. */
    public String getOperateName() {
        if (operateName != null) {
            return operateName;
        }
        com.alibaba.fastjson.JSONObject names = view instanceof kd.bos.mvc.form.FormView
            ? ((kd.bos.mvc.form.FormView) view).getMeta().getJSONObject("operationNames") : null;
        return names == null || names.getString(operateKey) == null ? operateKey : names.getString(operateKey);
    }

    /** The row that has the focus in the list: its current row. */
    public kd.bos.entity.datamodel.ListSelectedRow getListFocusRow() {
        return view instanceof kd.bos.list.IListView ? ((kd.bos.list.IListView) view).getCurrentSelectedRowInfo() : null;
    }
}

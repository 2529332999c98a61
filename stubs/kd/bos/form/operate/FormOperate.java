// Stand-in for the host platform's class of this name: an operation of a form, its key, type and option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate implements kd.bos.entity.operate.IEntityOperate {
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

    /** The operation's permission item: the metadata's "permissions" (or "permItems") by operation key. */
    public String getPermissionItemId() {
        String item = operationInfo("permissions");
        return item != null ? item : operationInfo("permItems");
    }

    private String operateName;

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    /** The operation's name: as set, else the metadata's "operationNames" by operation key, else the key. */
    public kd.bos.dataentity.entity.LocaleString getOperateName() {
        String name = operateName != null ? operateName : operationInfo("operationNames");
        return new kd.bos.dataentity.entity.LocaleString(name == null ? operateKey : name);
    }

    private String operationInfo(String section) {
        com.alibaba.fastjson.JSONObject meta = view == null ? null : kd.bos.host.Metadata.form(view.getFormShowParameter().getFormId());
        com.alibaba.fastjson.JSONObject values = meta == null ? null : meta.getJSONObject(section);
        return values == null ? null : values.getString(operateKey);
    }

    private boolean cancelRefresh;

    @Override
    public void setCancelRefresh(boolean cancelRefresh) {
        this.cancelRefresh = cancelRefresh;
    }

    /** The row that has the focus in the list: its current row. */
    public kd.bos.entity.datamodel.ListSelectedRow getListFocusRow() {
        return view instanceof kd.bos.list.IListView ? ((kd.bos.list.IListView) view).getCurrentSelectedRowInfo() : null;
    }
}

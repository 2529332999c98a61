// Stand-in for the host platform's class of this name: the base plugin of a report display scheme form. It shows the
// report's column tree (tree control "treeviewap"), fills a new scheme with the default columns, adds the checked tree
// nodes as columns (operation do_addcolumn), checks before save, and reports a deleted scheme; a subclass answers each step.
package kd.swc.hsbp.formplugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;

public abstract class AbstractRptDisplayPlugin extends AbstractFormPlugin {
    private List<RptDisplayColumnEntity> tree = new ArrayList<>();
    private boolean confirmed;

    protected abstract List<RptDisplayColumnEntity> getLeftTreeDataList();

    protected abstract List<RptDisplayColumnEntity> getDefaultColumns();

    protected abstract boolean beforeAddColumns(List<RptDisplayColumnEntity> entities);

    protected abstract Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData);

    protected abstract boolean beforeDoSaveOperation();

    protected abstract void afterDeleteDisplaySchema(String schemaId);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        tree = getLeftTreeDataList();
        TreeView treeView = getControl("treeviewap");
        List<TreeNode> roots = new ArrayList<>();
        for (RptDisplayColumnEntity column : tree) {
            roots.add(toNode(null, column));
        }
        treeView.addNodes(roots);
        if (getModel().getEntryRowCount("entryentity") == 0) {
            addColumns(getDefaultColumns());
        }
    }

    private TreeNode toNode(String parentId, RptDisplayColumnEntity column) {
        TreeNode node = new TreeNode(parentId, column.getFieldValue(), column.getFieldName());
        if (column.getChildren() != null && !column.getChildren().isEmpty()) {
            List<TreeNode> children = new ArrayList<>();
            for (RptDisplayColumnEntity child : column.getChildren()) {
                children.add(toNode(column.getFieldValue(), child));
            }
            node.setChildren(children);
        }
        return node;
    }

    private void addColumns(List<RptDisplayColumnEntity> columns) {
        for (RptDisplayColumnEntity column : columns) {
            int row = getModel().createNewEntryRow("entryentity");
            getModel().setValue("fieldvalue", column.getFieldValue(), row);
            getModel().setValue("fieldname", column.getFieldName(), row);
            getModel().setValue("fieldalias", column.getFieldAlias(), row);
            getModel().setValue("fieldtype", column.getFieldType(), row);
            Map<String, Object> extend = getExtendFieldValue(column);
            Object isDimension = extend == null ? column.getCustomParamValue("isdimension") : extend.get("isdimension");
            getModel().setValue("isdimension", isDimension == null ? "0" : isDimension, row);
            if (extend != null && extend.get("fieldtag") != null) {
                getModel().setValue("fieldtag", extend.get("fieldtag"), row);
            }
        }
    }

    private void findChecked(List<RptDisplayColumnEntity> nodes, List<String> ids, List<RptDisplayColumnEntity> found) {
        for (RptDisplayColumnEntity node : nodes) {
            if (ids.contains(node.getFieldValue())) {
                found.add(node);
            }
            if (node.getChildren() != null) {
                findChecked(node.getChildren(), ids, found);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((FormOperate) args.getSource()).getOperateKey();
        if ("do_addcolumn".equals(key)) {
            List<String> ids = ((TreeView) getControl("treeviewap")).getTreeState().getCheckedNodeIds();
            List<RptDisplayColumnEntity> checked = new ArrayList<>();
            findChecked(tree, ids, checked);
            List<RptDisplayColumnEntity> leaves = new ArrayList<>();
            for (RptDisplayColumnEntity column : checked) {
                if (column.getChildren() == null || column.getChildren().isEmpty()) {
                    leaves.add(column);
                }
            }
            if (beforeAddColumns(checked)) {
                addColumns(leaves);
            }
        } else if ("save".equals(key) && !confirmed && !beforeDoSaveOperation()) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("delete".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            afterDeleteDisplaySchema(String.valueOf(getModel().getDataEntity().getPkValue()));
        }
    }

    /** A confirm a subclass showed before save ("..._SAVE"): Yes saves without asking again. */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (evt.getCallBackId() != null && evt.getCallBackId().endsWith("_SAVE") && evt.getResult() == MessageBoxResult.Yes) {
            confirmed = true;
            getView().invokeOperation("save");
            confirmed = false;
        }
    }
}

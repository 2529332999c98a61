package kd.swc.hsas.business.approve;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;

/**
 * 设置界面的字段树辅助。
 */
public class ApproveSettingHelper {

    private static final String KEY_TREEVIEW = "treeviewap";

    /**
     * 在字段树（treeviewap）中搜索名称包含 searchText 的节点并定位到第一个；onlyLeaf 为 true 时只搜索字段（叶子）节点。
     */
    public static void searchTreeNode(String searchText, IFormView view, boolean onlyLeaf) {
        TreeView treeView = view.getControl(KEY_TREEVIEW);
        List<TreeNode> matches = new ArrayList<>(10);
        collect(treeView.getNodes(), searchText == null ? "" : searchText.trim(), onlyLeaf, matches);
        if (matches.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("未搜索到匹配的字段。", "ApproveSettingHelper_0", "swc-hsas-business", new Object[0]));
            return;
        }
        treeView.focusNode(matches.get(0));
    }

    private static void collect(List<TreeNode> nodes, String text, boolean onlyLeaf, List<TreeNode> matches) {
        if (nodes == null) {
            return;
        }
        for (TreeNode node : nodes) {
            if ((!onlyLeaf || node.isLeaf()) && node.getText() != null && node.getText().contains(text)) {
                matches.add(node);
            }
            collect(node.getChildren(), text, onlyLeaf, matches);
        }
    }
}

// Stand-in for the host platform's class of this name: a tree control holding its nodes; the
// runner prints the nodes added and focused.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.host.Host;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public void addNodes(List<TreeNode> roots) {
        nodes.addAll(roots);
        for (TreeNode root : roots) {
            print(root, "");
        }
    }

    private static void print(TreeNode node, String indent) {
        Host.print("tree", indent + node.getId() + " " + node.getText());
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                print(child, indent + "  ");
            }
        }
    }

    /** The root nodes added. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node == null ? null : node.getId();
        if (node != null) {
            Host.print("tree", "focus " + node.getId() + " " + node.getText());
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return clickListeners;
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    private final TreeState treeState = new TreeState();

    public void deleteAllNodes() {
        nodes.clear();
        treeState.focusNodeId = null;
        treeState.checkedNodeIds.clear();
        Host.print("tree", key + " cleared");
    }

    /** A node by id, searched through the children of the nodes added. */
    public TreeNode findNode(String id) {
        java.util.Deque<TreeNode> todo = new java.util.ArrayDeque<>(nodes);
        while (!todo.isEmpty()) {
            TreeNode node = todo.pop();
            if (id.equals(node.getId())) {
                return node;
            }
            if (node.getChildren() != null) {
                todo.addAll(node.getChildren());
            }
        }
        return null;
    }

    public void expand(String nodeId) {
    }

    /** A node is clicked (by the user or the code): it gets the focus and the listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** The user checks these nodes (the runner's check verb). */
    public void checkNodes(List<String> ids) {
        treeState.checkedNodeIds.clear();
        treeState.checkedNodeIds.addAll(ids);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The tree's state in the browser: the node focused and the nodes checked. */
    public static class TreeState {
        private String focusNodeId;
        private final List<String> checkedNodeIds = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }
    }
}

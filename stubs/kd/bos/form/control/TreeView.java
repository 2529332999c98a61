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

/**
 * Keeps the root nodes added, prints each with its children indented, and keeps check and focus in
 * one TreeState: checkNodes records each id once with its id, text and parentid, treeNodeClick and
 * focusNode set the focused id, and deleteAllNodes clears nodes, checks and focus together;
 * findNode searches every node reachable from the roots.
 */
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
    private final List<kd.bos.form.control.events.TreeNodeQueryListener> queryListeners = new ArrayList<>();

    public void deleteAllNodes() {
        nodes.clear();
        treeState.getCheckedNodeIds().clear();
        treeState.getSelectedNodes().clear();
        treeState.focusNodeId = null;
        Host.print("tree", key + " cleared");
    }

    public void addNode(TreeNode node) {
        addNodes(java.util.Collections.singletonList(node));
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** Checks the nodes (the user or the code): the runner prints them. */
    public void checkNodes(List<TreeNode> checked) {
        for (TreeNode node : checked) {
            if (!treeState.getCheckedNodeIds().contains(node.getId())) {
                treeState.getCheckedNodeIds().add(node.getId());
                java.util.Map<String, Object> selected = new java.util.LinkedHashMap<>();
                selected.put("id", node.getId());
                selected.put("text", node.getText());
                selected.put("parentid", node.getParentid());
                treeState.getSelectedNodes().add(selected);
            }
            Host.print("tree", "check " + node.getId() + " " + node.getText());
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        treeState.getCheckedNodeIds().removeAll(nodeIds);
        treeState.getSelectedNodes().removeIf(node -> nodeIds.contains(node.get("id")));
        Host.print("tree", "uncheck " + nodeIds);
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

    /**
     * These four setters have empty bodies in this stub, so the tree neither keeps nor shows
     * multi-select, root visibility or drag-and-drop, whereas the platform's tree applies them to
     * the control in the page.
     */
    public void setMulti(boolean multi) {
    }

    public void setRootVisible(boolean visible) {
    }

    public void setDraggable(boolean draggable) {
    }

    public void setDroppable(boolean droppable) {
    }

    public void expand(String nodeId) {
        Host.print("tree", "expand " + nodeId);
    }

    public void addTreeNodeQueryListener(kd.bos.form.control.events.TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public List<TreeNodeCheckListener> getTreeNodeCheckListeners() {
        return checkListeners;
    }

    /** A node is clicked (by the user or the code): it gets the focus and the listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }
}

// Stand-in for the host platform's class of this name: the user clicked a tree node.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    private final Object nodeId;

    public TreeNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    private static final long serialVersionUID = 1L;

    private Object parentNodeId;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    /** The clicked node's parent: the one given, else looked up among the nodes of the tree that fired the event. */
    public Object getParentNodeId() {
        if (parentNodeId != null) {
            return parentNodeId;
        }
        if (getSource() instanceof kd.bos.form.control.TreeView) {
            kd.bos.entity.tree.TreeNode node = ((kd.bos.form.control.TreeView) getSource()).findNode(String.valueOf(nodeId));
            return node == null ? null : node.getParentid();
        }
        return null;
    }
}

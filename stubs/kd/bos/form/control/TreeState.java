// Stand-in for the host platform's class of this name: what the browser reports of a tree (its checked and focused nodes).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeState {
    private final List<String> checkedNodeIds = new ArrayList<>();
    String focusNodeId;

    /** The node clicked last (TreeView.treeNodeClick), null after the nodes are deleted. */
    public String getFocusNodeId() {
        return focusNodeId;
    }

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }

    private final List<java.util.Map<String, Object>> selectedNodes = new ArrayList<>();

    /** The checked nodes: id, text and parentid of each. */
    public List<java.util.Map<String, Object>> getSelectedNodes() {
        return selectedNodes;
    }
}

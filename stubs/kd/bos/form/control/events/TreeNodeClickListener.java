// Stand-in for the host platform's interface of this name: hears tree node clicks.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent evt);

    default void treeNodeDoubleClick(TreeNodeEvent evt) {
    }
}

// Stand-in for the host platform's interface of this name: hears a tree node being expanded for its children.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent e);
}

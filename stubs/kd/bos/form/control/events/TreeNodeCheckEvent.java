// Stand-in for the host platform's class of this name: the user checked a tree node.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {
    public TreeNodeCheckEvent(Object source, Object nodeId) {
        super(source, nodeId);
    }

    private Boolean checked = Boolean.TRUE;

    public TreeNodeCheckEvent(Object source, Object nodeId, boolean checked) {
        super(source, nodeId);
        this.checked = checked;
    }

    public Boolean getChecked() {
        return checked;
    }
}

// Stand-in for the host platform's class of this name: a link of a list's operation column.
package kd.bos.form.operatecol;

public class OperationColItem {
    private boolean visible = true;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

// Stand-in for the host platform's class of this name: one operation link in a grid's or list's
// operation column.
package kd.bos.form.operatecol;

public class OperationColItem {
    private kd.bos.dataentity.entity.LocaleString operationName;
    private String operationKey;
    private boolean visible = true;

    public kd.bos.dataentity.entity.LocaleString getOperationName() {
        return operationName;
    }

    public void setOperationName(kd.bos.dataentity.entity.LocaleString operationName) {
        this.operationName = operationName;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public OperationColItem() {
    }

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public OperationColItem(OperationColItem other) {
        this.operationName = other.operationName;
        this.operationKey = other.operationKey;
        this.visible = other.visible;
    }

    @Override
    public String toString() {
        return operationKey + (visible ? "" : "(hidden)");
    }
}

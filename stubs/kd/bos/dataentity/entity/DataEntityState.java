// Stand-in for the host platform's class of this name: the change flags of a data entity.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean bizChanged;
    private boolean removedItems;

    public boolean isBizChanged() {
        return bizChanged;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    public boolean isRemovedItems() {
        return removedItems;
    }

    public void setRemovedItems(boolean removedItems) {
        this.removedItems = removedItems;
    }

    private boolean dirty;

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}

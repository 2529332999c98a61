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

    private final java.util.Map<String, int[]> entryPages = new java.util.HashMap<>();

    /** The first row of an entry's loaded page. */
    public void setEntryStartRowIndex(String entryKey, int startRowIndex) {
        entryPages.computeIfAbsent(entryKey, k -> new int[2])[0] = startRowIndex;
    }

    /** The page size of an entry loaded by pages. */
    public void setEntryPageSize(String entryKey, int pageSize) {
        entryPages.computeIfAbsent(entryKey, k -> new int[2])[1] = pageSize;
    }
}

// Stand-in for the host platform's class of this name: the change flags of a data entity.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean bizChanged;
    private boolean removedItems;

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    public void setRemovedItems(boolean removedItems) {
        this.removedItems = removedItems;
    }

    private boolean dirty;

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    private final java.util.Map<String, Integer> entryStartRowIndex = new java.util.HashMap<>();
    private final java.util.Map<String, Integer> entryPageSize = new java.util.HashMap<>();
    private final java.util.Map<String, Integer> entryRowCount = new java.util.HashMap<>();

    public void setEntryStartRowIndex(String entry, int index) {
        entryStartRowIndex.put(entry, index);
    }

    public void setEntryPageSize(String entry, int size) {
        entryPageSize.put(entry, size);
    }

    /** The rows of a paged entry in all its pages. */
    public void setEntryRowCount(String entry, int count) {
        entryRowCount.put(entry, count);
    }

    public int getEntryRowCount(String entry) {
        return entryRowCount.getOrDefault(entry, 0);
    }

    private final java.util.Set<Integer> bizUnchanged = new java.util.HashSet<>();

    /** Marks the property at an ordinal changed or not for the business (kept by ordinal). */
    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizUnchanged.remove(ordinal);
        } else {
            bizUnchanged.add(ordinal);
        }
    }
}

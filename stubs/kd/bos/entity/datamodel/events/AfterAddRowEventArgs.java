// Stand-in for the host platform's class of this name: rows added to an entry.
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {
    private final String entryKey;
    private final int[] rowIndexs;

    public AfterAddRowEventArgs(String entryKey, int[] rowIndexs) {
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public kd.bos.entity.property.EntryProp getEntryProp() {
        return new kd.bos.entity.property.EntryProp(entryKey);
    }

    public int getInsertRow() {
        return rowIndexs.length == 0 ? -1 : rowIndexs[0];
    }
}

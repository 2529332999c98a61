// Stand-in for the host platform's class of this name: the entry operations of a data model.
package kd.bos.entity.datamodel;

public interface IEntryOperate {
    void setEntryCurrentRowIndex(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);
}

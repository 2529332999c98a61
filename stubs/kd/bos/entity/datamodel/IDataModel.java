// Stand-in for the host platform's class of this name: the data behind a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel extends IEntryOperate {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setValue(String key, Object value, int row, int parentRow);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    boolean isDataLoaded();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    IDataEntityProperty getProperty(String key);

    <T> T getService(Class<T> type);

    void createNewData();

    void updateCache();

    Object getValue(String key, int row, int parentRow);

    int createNewEntryRow(String entryKey, int row, DynamicObject data);

    void moveEntryRowsUp(String entryKey, int[] rows);

    void moveEntryRowsDown(String entryKey, int[] rows);

    /** A description of the unsaved changes, or null when there are none. */
    default String getChangeDesc() {
        return getDataChanged() ? kd.bos.dataentity.resource.ResManager.loadKDString("数据已修改。", "IDataModel_0", "bos-entity") : null;
    }

    /** Appends count new rows to the entry; returns their indexes. */
    default int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** A new row inserted at the index (appended past the end); its index. */
    default int insertEntryRow(String entryKey, int row) {
        return createNewEntryRow(entryKey, row, null);
    }

    default void moveEntryRowUp(String entryKey, int row) {
        moveEntryRowsUp(entryKey, new int[] {row});
    }

    default void moveEntryRowDown(String entryKey, int row) {
        moveEntryRowsDown(entryKey, new int[] {row});
    }


    /** Inserts the rows at the index. */
    default int[] batchInsertEntryRow(kd.bos.entity.property.EntryProp entryProp, int row, kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        int[] inserted = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            inserted[i] = createNewEntryRow(entryProp.getName(), row + i, rows.get(i));
        }
        return inserted;
    }

    void updateEntryCache(kd.bos.dataentity.entity.DynamicObjectCollection rows);

    void setItemValueByNumber(String key, String number);

}

// Stand-in for the host platform's class of this name: actions sent to the user's browser.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void invokeControlMethod(String key, String method, Object... args);

    void setFieldProperty(String key, String property, Object value);

    kd.bos.form.control.EntryState getEntryState(String entryKey);

    /** Appends a row to an entry grid on the client, its values packed in the grid's column order. */
    void appendRow(String entryKey, java.util.List<Object> rowValues);

    /** Locks or unlocks a field of an entry (k: field, r: row, -1 for all rows, l: locked). */
    void setLockState(String entryKey, java.util.Map<String, Object> lockState);
}

// Stand-in for the host platform's class of this name: listens to pasted rows.
package kd.bos.form.control.events;

public interface EntryGridSetRowDataListener {
    void entryGridSetRowData(EntryGridSetRowDataEvent event);
}

// Stand-in for the host platform's class of this name: listens to entry grid binding.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent event) {
    }
}

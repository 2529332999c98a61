// Stand-in for the host platform's class of this name: hears tabs closed together.
package kd.bos.form.control.events;

public interface TabBatchCloseListener {
    void tabBatchClose(TabBatchCloseEvent event);
}

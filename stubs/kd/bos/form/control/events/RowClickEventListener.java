// Stand-in for the host platform's interface of this name: hears row clicks of a grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}

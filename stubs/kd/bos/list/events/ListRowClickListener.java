// Stand-in for the host platform's class of this name: listens to row clicks of a list grid.
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent evt) {
    }
}

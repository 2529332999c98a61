// Stand-in for the host platform's class of this name: listens to the rows selected in a list grid.
package kd.bos.form.control.events;

public interface SelectRowsEventListener extends kd.bos.list.events.ListRowClickListener {
}

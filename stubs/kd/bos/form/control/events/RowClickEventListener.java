// Stand-in for the host platform's class of this name: hears entry rows clicked.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}

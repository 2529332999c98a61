// Stand-in for the host platform's interface of this name: adds filters to a list control's query.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent event);
}

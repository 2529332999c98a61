// Stand-in for the host platform's interface of this name: hears list box item clicks.
package kd.bos.form.control.events;

public interface ListboxClickListener {
    void listboxClick(ListboxEvent event);
}

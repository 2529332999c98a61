// Stand-in for the host platform's class of this name: a list box; its items are printed, a click goes to its listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {
    private final List<ListboxClickListener> listeners = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    /**
     * Printed here only; the real list box sends items to the browser.
     */
    public void addItems(List<ListboxItem> items) {
        StringBuilder text = new StringBuilder();
        for (ListboxItem item : items == null ? new ArrayList<ListboxItem>() : items) {
            text.append(text.length() == 0 ? "" : ", ").append(item.getId()).append(' ').append(item.getContent());
        }
        print("items", items == null ? "cleared" : text.toString());
    }

    public void activeItem(String itemId) {
        print("active", itemId);
    }

    /** The user clicked an item: the listeners hear it. */
    public void click(String itemId) {
        for (ListboxClickListener listener : new ArrayList<>(listeners)) {
            listener.listboxClick(new ListboxEvent(this, itemId));
        }
    }
}

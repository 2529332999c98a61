// Stand-in for the host platform's class of this name: hears a search box's entered text.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent event);
}

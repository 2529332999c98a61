// Stand-in for the host platform's interface of this name: hears search box entries.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}

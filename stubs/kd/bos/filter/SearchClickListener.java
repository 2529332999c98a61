// Stand-in for the host platform's class of this name: listens to the search button of a filter panel.
package kd.bos.filter;

public interface SearchClickListener {
    void search(java.util.EventObject event);
}

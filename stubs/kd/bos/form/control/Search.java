// Stand-in for the host platform's class of this name: a search box.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SearchEnterEvent;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    public List<SearchEnterListener> getEnterListeners() {
        return enterListeners;
    }

    /** The user enters a text. */
    public void enter(String text) {
        for (SearchEnterListener listener : new ArrayList<>(enterListeners)) {
            listener.search(new SearchEnterEvent(this, text));
        }
    }

    private String searchKey;

    /** The text in the search box. */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
        print("value", "= " + searchKey);
    }
}

// Stand-in for the host platform's class of this name: a tab container; the current tab is the
// first declared one until another is selected.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The user selects a tab. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        print("tab", tabKey);
        for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }

    private final List<kd.bos.form.control.events.TabBatchCloseListener> tabBatchCloseListeners = new ArrayList<>();
    private final List<kd.bos.form.control.Control> items = new ArrayList<>();

    public void addTabBatchCloseListener(kd.bos.form.control.events.TabBatchCloseListener listener) {
        tabBatchCloseListeners.add(listener);
    }

    /**
     * The server activates a tab: the browser shows it and reports the selection back (the select
     * listeners hear it); a tab activated while the form binds its data reports once the binding is done.
     */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
        print("tab", tabKey + " active");
        if (!(view instanceof kd.bos.mvc.form.FormView && ((kd.bos.mvc.form.FormView) view).isBinding())) {
            for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
                listener.tabSelected(new TabSelectEvent(this, tabKey));
            }
        } else {
            ((kd.bos.mvc.form.FormView) view).runAfterBinding(() -> {
                if (tabKey.equals(currentTab)) {
                    for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
                        listener.tabSelected(new TabSelectEvent(this, tabKey));
                    }
                }
            });
        }
    }

    /** The pages shown in the tab container (keyed by their page id). */
    public List<kd.bos.form.control.Control> getItems() {
        items.clear();
        for (kd.bos.mvc.form.FormView page : kd.bos.host.Forms.shownIn(view, key)) {
            kd.bos.form.control.Control item = new kd.bos.form.control.Control();
            item.setKey(page.getPageId());
            items.add(item);
        }
        return items;
    }

    /** Closes tabs together: their pages go and the listeners hear it. */
    public void batchCloseTabs(List<String> keys) {
        for (kd.bos.mvc.form.FormView page : kd.bos.host.Forms.shownIn(view, key)) {
            if (keys.contains(page.getPageId())) {
                page.close();
            }
        }
        for (kd.bos.form.control.events.TabBatchCloseListener listener : new ArrayList<>(tabBatchCloseListeners)) {
            listener.tabBatchClose(new kd.bos.form.control.events.TabBatchCloseEvent(this, keys));
        }
    }
}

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

    /** The plugin makes a tab the active one: as when the user selects it. */
    public void activeTab(String tabKey) {
        selectTab(tabKey);
    }
}

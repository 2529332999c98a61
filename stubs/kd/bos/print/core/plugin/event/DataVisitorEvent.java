// Stand-in for the host platform's class of this name: the print engine asks how many rows to query at once.
package kd.bos.print.core.plugin.event;

public class DataVisitorEvent {
    private int maxQuerySize = 1000;
    private int maxEntrySize;

    public void setMaxQuerySize(int maxQuerySize) {
        this.maxQuerySize = maxQuerySize;
    }

    public void setMaxEntrySize(int maxEntrySize) {
        this.maxEntrySize = maxEntrySize;
    }
}

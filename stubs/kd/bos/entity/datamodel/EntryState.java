// Stand-in for the host platform's class of this name: an entry grid's state in the browser.
package kd.bos.entity.datamodel;

public class EntryState {
    private final int focusRow;

    public EntryState(int focusRow) {
        this.focusRow = focusRow;
    }

    public int getFocusRow() {
        return focusRow;
    }
}

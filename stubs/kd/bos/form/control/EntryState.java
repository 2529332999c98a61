// Stand-in for the host platform's class of this name: the state of an entry grid on the page, its
// selected rows.
package kd.bos.form.control;

public class EntryState {
    private final EntryGrid grid;

    public EntryState(EntryGrid grid) {
        this.grid = grid;
    }

    public int[] getSelectedRows() {
        return grid.getSelectRows();
    }
}

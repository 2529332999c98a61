// Stand-in for the host platform's class of this name: the browser's state of an entry grid, its
// focused row (the model's current row) and its selected rows (those the runner selected).
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.host.Forms;

public class EntryState extends AbstractGrid.GridState {
    private final IFormView view;
    private final String entryKey;

    public EntryState(IFormView view, String entryKey) {
        this.view = view;
        this.entryKey = entryKey;
    }

    public int getFocusRow() {
        return view.getModel().getEntryCurrentRowIndex(entryKey);
    }

    public void setFocusRow(int row) {
        view.getModel().setEntryCurrentRowIndex(entryKey, row);
    }

    public int[] getSelectedRows() {
        int[] chosen = Forms.peekEntryRows(entryKey);
        if (chosen.length > 0) {
            return chosen;
        }
        int current = getFocusRow();
        return current < 0 ? new int[0] : new int[] {current};
    }

    public EntryState(EntryGrid grid) {
        this(grid.getView(), grid.getKey());
    }

    @Override
    public Integer getPageRows() {
        Object grid = view.getControl(entryKey);
        return grid instanceof EntryGrid ? ((EntryGrid) grid).getPageRow() : 0;
    }

    @Override
    public Integer getCurrentPageIndex() {
        Object grid = view.getControl(entryKey);
        return grid instanceof EntryGrid ? ((EntryGrid) grid).getCurrentPageIndex() : 1;
    }
}

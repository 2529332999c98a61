// Stand-in for the host platform's class of this name: the base of grids; its GridState is the
// browser's paging and selection state.
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {
    public abstract static class GridState {
        public abstract int[] getSelectedRows();

        public abstract Integer getPageRows();

        public abstract Integer getCurrentPageIndex();
    }
}

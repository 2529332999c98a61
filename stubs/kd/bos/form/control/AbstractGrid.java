// Stand-in for the host platform's class of this name: the base of grids; its GridState is the
// browser's paging and selection state.
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {
    public static class GridState extends java.util.HashMap<String, Object> {
        private Integer currentPageIndex = 1;
        private Integer pageRows = 50;
        private Boolean scrollLoad;
        private int scrollStart;

        /**
         * Always empty here; the platform gives the selected rows.
         */
        public int[] getSelectedRows() {
            return new int[0];
        }

        public Integer getCurrentPageIndex() {
            return currentPageIndex;
        }

        public Integer getPageRows() {
            return pageRows;
        }

        public Boolean isScrollLoad() {
            return scrollLoad;
        }

        public int getScrollStart() {
            return scrollStart;
        }
    }
}

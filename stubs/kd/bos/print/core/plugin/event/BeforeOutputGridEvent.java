// Stand-in for the host platform's class of this name: a data grid of the template is about to be drawn; its columns
// (widths, one cell each) can be bound to data source fields and more inserted.
package kd.bos.print.core.plugin.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.print.core.plugin.event.bo.PWGridCellBo;

public class BeforeOutputGridEvent extends BeforeOutputWidgetEvent {
    private final Grid grid;
    private final int rightSpace;

    public BeforeOutputGridEvent(String dataSource, int[] widths, int rightSpace) {
        this.grid = new Grid(dataSource);
        for (int width : widths) {
            grid.columns.add(new Column(width));
        }
        this.rightSpace = rightSpace;
    }

    public Grid getGrid() {
        return grid;
    }

    public int getRightSpace() {
        return rightSpace;
    }

    public List<Object> getColCell(int index) {
        return Collections.singletonList(grid.columns.get(index).cell);
    }

    public List<PWGridCellBo> insertColumn(int index, int width) {
        Column column = new Column(width);
        grid.columns.add(index, column);
        return Collections.singletonList(column.cell);
    }

    /** The grid: its data source and columns. */
    public static class Grid {
        private final String dataSource;
        private final List<Column> columns = new ArrayList<>();

        Grid(String dataSource) {
            this.dataSource = dataSource;
        }

        public String getDataSource() {
            return dataSource;
        }

        public int getColumnCount() {
            return columns.size();
        }

        public Column getColumn(int index) {
            return columns.get(index);
        }

        public List<Column> getColumns() {
            return columns;
        }
    }

    /** A column of the grid with its (data) cell. */
    public static class Column {
        private final int width;
        private final PWGridCellBo cell = new PWGridCellBo();

        Column(int width) {
            this.width = width;
        }

        public int getWidth() {
            return width;
        }

        public PWGridCellBo getCell() {
            return cell;
        }
    }
}

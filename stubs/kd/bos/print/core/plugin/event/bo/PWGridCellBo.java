// Stand-in for the host platform's class of this name: a grid cell of a print template, bound to a data source field.
package kd.bos.print.core.plugin.event.bo;

public class PWGridCellBo {
    private String dataSource;
    private String field;

    public void setCellValue(String dataSource, String field) {
        this.dataSource = dataSource;
        this.field = field;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getField() {
        return field;
    }
}

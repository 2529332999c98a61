// Stand-in for the host platform's class of this name: one column of an exported sheet.
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {
    private String columnId;
    private String columnAlias;

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }
}

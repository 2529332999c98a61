// Stand-in for the host platform's class of this name: the keys of an imported row.
package kd.swc.hsbp.formplugin.imports;

public class EntryImportContext {
    /** The key under which each data row holds its Excel row index (0-based, as text). */
    public static final Integer EXCEL_ROW_NUMBER = -1;

    private String importType;

    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }
}

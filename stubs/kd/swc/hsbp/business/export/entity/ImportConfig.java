// Stand-in for the host platform's class of this name: the settings of an entry import.
package kd.swc.hsbp.business.export.entity;

public class ImportConfig {
    public enum ImportType {
        Complete, Append, Partial
    }

    private ImportType importType = ImportType.Complete;
    private int maxRowCount = Integer.MAX_VALUE;
    private String templateCaption;
    private String modelName;
    private String templateFileName;

    public ImportType getImportType() {
        return importType;
    }

    public void setImportType(ImportType importType) {
        this.importType = importType;
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    public void setTemplateCaption(String templateCaption) {
        this.templateCaption = templateCaption;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getTemplateFileName() {
        return templateFileName;
    }

    public void setTemplateFileName(String templateFileName) {
        this.templateFileName = templateFileName;
    }

    private String templateWarningInfo;

    public String getTemplateWarningInfo() {
        return templateWarningInfo;
    }

    public void setTemplateWarningInfo(String templateWarningInfo) {
        this.templateWarningInfo = templateWarningInfo;
    }
}

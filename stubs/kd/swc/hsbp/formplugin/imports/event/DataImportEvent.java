// Stand-in for the host platform's class of this name: the head and data rows of an uploaded sheet.
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

public class DataImportEvent extends EventObject {
    private final List<Map<Integer, String>> dataHead;
    private final List<Map<Integer, String>> dataRow;
    private ProgressHandler processHandler;
    private ValidateResults validateResults;

    public DataImportEvent(Object source, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow,
            ProgressHandler processHandler) {
        super(source);
        this.dataHead = dataHead;
        this.dataRow = dataRow;
        this.processHandler = processHandler;
    }

    public List<Map<Integer, String>> getDataHead() {
        return dataHead;
    }

    public List<Map<Integer, String>> getDataRow() {
        return dataRow;
    }

    public ProgressHandler getProcessHandler() {
        return processHandler;
    }

    public ValidateResults getValidateResults() {
        return validateResults;
    }

    public void setValidateResults(ValidateResults validateResults) {
        this.validateResults = validateResults;
    }

    private kd.swc.hsbp.formplugin.imports.EntryImportContext importContext;
    private String filePath;

    public kd.swc.hsbp.formplugin.imports.EntryImportContext getImportContext() {
        return importContext;
    }

    public void setImportContext(kd.swc.hsbp.formplugin.imports.EntryImportContext importContext) {
        this.importContext = importContext;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public DataImportEvent(Object source, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow) {
        this(source, dataHead, dataRow, null);
    }

    public void setProcessHandler(ProgressHandler processHandler) {
        this.processHandler = processHandler;
    }
}

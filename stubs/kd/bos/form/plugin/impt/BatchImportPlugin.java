// Stand-in for the host platform's class of this name: the bill import plugin; the host hands it the
// rows read from the file before saving them.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {
    private String billFormId;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    protected void beforeSave(List<ImportBillData> billData, ImportLogger logger) {
    }

    /** The host's call before saving a batch of imported rows. */
    public void fireBeforeSave(List<ImportBillData> billData, ImportLogger logger) {
        beforeSave(billData, logger);
    }
}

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

    /** The settings of the import run. */
    protected ImportContext ctx = new ImportContext();

    public ImportContext getImportContext() {
        return ctx;
    }

    /** Saves a batch of rows the host has read; the standard work saves nothing more than the engine does. */
    protected kd.bos.entity.api.ApiResult save(List<ImportBillData> bills, ImportLogger logger) {
        return kd.bos.entity.api.ApiResult.success(null);
    }

    /** The entity type of the imported bill, known once the host saves. */
    protected kd.bos.entity.MainEntityType mainEntityType;

    /** The host's call to save a batch of imported rows. */
    public kd.bos.entity.api.ApiResult fireSave(List<ImportBillData> bills, ImportLogger logger) {
        mainEntityType = buildMainEntityType(null);
        return save(bills, logger);
    }

    /** Whether the host hands the rows over in batches of getBatchImportSize. */
    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    /** The fields an override import may match existing data by. */
    public List<kd.bos.form.field.ComboItem> getOverrideFieldsConfig() {
        return new java.util.ArrayList<>();
    }

    /** The entity type of the imported bill form. */
    protected kd.bos.entity.MainEntityType buildMainEntityType(String[] fields) {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(getBillFormId());
    }
}

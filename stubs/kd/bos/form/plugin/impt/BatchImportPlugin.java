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

    /** The import run's settings (its options). */
    protected ImportContext ctx;
    /** The entity type of the bill form imported into. */
    protected kd.bos.entity.MainEntityType mainEntityType;

    /** The host starts a run: the bill form, the plugin's settings and its entity type. */
    public void setContext(String formId, ImportContext context) {
        billFormId = formId;
        ctx = context;
        mainEntityType = buildMainEntityType(null);
    }

    /** Whether save gets the rows in batches of getBatchImportSize. */
    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    /** The fields offered as the key of an override import. */
    public List<kd.bos.form.field.ComboItem> getOverrideFieldsConfig() {
        return new java.util.ArrayList<>();
    }

    /** The entity type of the bill form, from its metadata. */
    protected kd.bos.entity.MainEntityType buildMainEntityType(String formId) {
        return kd.bos.host.Metadata.entityType(kd.bos.host.Metadata.entityOf(formId == null ? billFormId : formId));
    }

    /** The host's standard save: each row without a logged error is saved as a row of the entity. */
    protected kd.bos.entity.api.ApiResult save(List<ImportBillData> bills, ImportLogger logger) {
        for (ImportBillData bill : bills) {
            logger.tick();
            if (logger.getLogCache().containsKey(bill.getStartIndex())) {
                logger.fail();
                continue;
            }
            kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject(mainEntityType);
            bill.getData().forEach(row::set);
            kd.bos.host.Store.save(mainEntityType.getName(), row);
            logger.getDelRows().add(new int[] {bill.getStartIndex(), bill.getEndIndex()});
        }
        return kd.bos.entity.api.ApiResult.success(null);
    }

    /** The host's call of save for one batch. */
    public kd.bos.entity.api.ApiResult fireSave(List<ImportBillData> bills, ImportLogger logger) {
        return save(bills, logger);
    }

    /** The batch size the host uses: the plugin's when it forces batches. */
    public int batchSize() {
        return isForceBatch() ? getBatchImportSize() : Integer.MAX_VALUE;
    }
}

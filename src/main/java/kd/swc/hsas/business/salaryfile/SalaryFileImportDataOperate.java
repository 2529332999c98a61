/*
 * Runs the validate, filter and execute stages of salary-file subsidiary data import over rows
 * already assembled into dynamic objects. Errors go into the shared ImportLogger keyed by row
 * index, and hasError reads that same cache, so a row logged during validation is left out by
 * filterImportableData and skipped by executeImportData. executeImportData saves new rows through
 * executeOp, or merges a row into a record held on the row under the salary file's number, either
 * in place or as a new time version. Each saved row's index range is added to the logger's deleted
 * rows.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.ORM;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

/**
 * 薪资档案附属数据导入：校验、筛选、执行导入与记录错误
 */
public class SalaryFileImportDataOperate {

    /**
     * Property name of the salary-file reference; its number is also the key used to find an
     * existing record on the row.
     */
    private static final String SALARYFILE = "salaryfile";

    /**
     * 记录一行的错误信息
     */
    public static void log(int rowIndex, String errorMsg, ImportLogger logger) {
        // Concurrent callers that share one logger take turns writing; executeOp locks the same
        // object when it adds deleted rows.
        synchronized (logger) {
            logger.log(rowIndex, errorMsg).fail();
        }
    }

    /**
     * 筛选出没有错误信息的行
     */
    public static List<ImportRowEntity> filterImportableData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos,
            ImportLogger logger) {
        List<ImportRowEntity> importable = new ArrayList<>(rowInfos.size());
        for (ImportRowEntity rowInfo : rowInfos) {
            // A row is kept only when the logger holds no entries for its index, so rows that
            // failed validation drop out and the remaining rows keep their order.
            if (!hasError(rowInfo, logger)) {
                importable.add(rowInfo);
            }
        }
        return importable;
    }

    /**
     * 校验组装后的数据：导入的基础资料必须存在（薪资档案按编码匹配当前版本）
     */
    public static void validateImportData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos, ImportLogger logger,
            ImportContext ctx) {
        String entityId = mainEntityType.getName();
        for (ImportRowEntity rowInfo : rowInfos) {
            DynamicObject dyObj = rowInfo.getEntityDyobj(entityId);
            for (DynamicProperty property : mainEntityType.getPropertyList()) {
                Object value = dyObj.getValueMap().get(property.getName());
                // Only single-reference properties whose object has id 0 are reported, which is
                // how findBaseData marks an unmatched import; multi-select and entry values are
                // not checked here.
                if ("ref".equals(property.getKind()) && value instanceof DynamicObject && ((DynamicObject) value).getLong("id") == 0L) {
                    DynamicObject unmatched = (DynamicObject) value;
                    // The message quotes the first value the unmatched object holds, normally the
                    // imported number or name.
                    Object text = unmatched.getValueMap().values().stream().findFirst().orElse(null);
                    log(rowInfo.getRowIndex(), String.format(ResManager.loadKDString("“%1$s”的值“%2$s”不存在。",
                            "SalaryFileImportDataOperate_0", "swc-hsas-business"), property.getName(), text), logger);
                }
            }
            // Requires a salary file when the entity defines that property and the row left it
            // empty; a salary file that was given but not found is already reported by the loop
            // above.
            if (dyObj.containsProperty(SALARYFILE) && mainEntityType.getProperty(SALARYFILE) != null
                    && dyObj.getValueMap().get(SALARYFILE) == null) {
                log(rowInfo.getRowIndex(), ResManager.loadKDString("薪资档案不能为空。", "SalaryFileImportDataOperate_1",
                        "swc-hsas-business"), logger);
            }
        }
    }

    /**
     * 执行导入：没有错误的行，已有数据（按档案编码放入的记录）更新，或生成新版本（isLastVersion），否则新增
     */
    public static void executeImportData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos, ImportContext ctx,
            ImportLogger logger) {
        String entityId = mainEntityType.getName();
        for (ImportRowEntity rowInfo : rowInfos) {
            // Rows with any logged error are skipped here as well, so this method can also be
            // given unfiltered rows.
            if (hasError(rowInfo, logger)) {
                continue;
            }
            DynamicObject dyObj = rowInfo.getEntityDyobj(entityId);
            DynamicObject salaryfile = dyObj.getDynamicObject(SALARYFILE);
            // The existing record must have been put on the row beforehand under the salary file's
            // number as key; if it is absent, the row is saved as new data.
            DynamicObject existing = salaryfile == null ? null : rowInfo.getEntityDyobj(salaryfile.getString("number"));
            if (existing == null) {
                executeOp("save", dyObj, rowInfo, logger, dyObj.getString("status"));
                continue;
            }
            // id and boid are never copied, so the target keeps its own identity.
            Set<String> ignoreFields = new HashSet<>(4);
            ignoreFields.add("id");
            ignoreFields.add("boid");
            // The isLastVersion value stored on the row picks the path: true builds a new version,
            // and anything else, including an absent value, updates the existing record in place.
            if (Boolean.TRUE.equals(rowInfo.getStoreValue("isLastVersion"))) {
                DynamicObject newVersion = new DynamicObject(mainEntityType);
                // The new version starts as a copy of the existing record and is then overlaid
                // with the imported values, so imported fields win and fields not imported keep
                // their old values.
                SWCHisBaseDataHelper.transferDynamicObject(existing, newVersion, ignoreFields, null);
                SWCHisBaseDataHelper.transferDynamicObject(dyObj, newVersion, ignoreFields, null);
                // All versions share one business id. An existing record with boid 0 is treated as
                // the first version and its id becomes the boid; for example, id 1001 with boid 0
                // gives boid 1001.
                newVersion.set("boid", existing.getLong("boid") == 0L ? existing.getLong("id") : existing.getLong("boid"));
                BaseDataHisHelper.saveTimeVersion(new DynamicObject[] {newVersion}, true);
            } else {
                SWCHisBaseDataHelper.transferDynamicObject(dyObj, existing, ignoreFields, null);
                new SWCDataServiceHelper(entityId).saveOne(existing);
            }
            // The row's start and end indexes are recorded as deleted, which takes the row out of
            // the error output.
            logger.getDelRows().add(new int[] {rowInfo.getRowIndex(), rowInfo.getEndRowIndex()});
        }
    }

    /**
     * 执行一行的操作：save 保存为当前版本（新数据以自身 id 为 boid），成功的行从错误文件中移除
     */
    public static void executeOp(String operationKey, DynamicObject dyObj, ImportRowEntity rowInfo, ImportLogger logger,
            String status) {
        // Any key other than save is not executed; the key itself is logged as the row's error.
        if (!"save".equals(operationKey)) {
            log(rowInfo.getRowIndex(), operationKey, logger);
            return;
        }
        // A row with no id is new: it receives one generated id, uses that id as its boid and is
        // flagged as the current version, which follows the same boid rule as a first version.
        if (dyObj.getLong("id") == 0L) {
            dyObj.setPkValue(ORM.create().genLongIds(dyObj.getDataEntityType().getName(), 1)[0]);
            dyObj.set("boid", dyObj.getPkValue());
            dyObj.set("iscurrentversion", "1");
        }
        dyObj.set("status", status);
        new SWCDataServiceHelper(dyObj.getDataEntityType().getName()).saveOne(dyObj);
        synchronized (logger) {
            logger.getDelRows().add(new int[] {rowInfo.getRowIndex(), rowInfo.getEndRowIndex()});
        }
    }

    /**
     * Looks up the logger cache by the row's start index; a missing or empty list means the row
     * has no error.
     */
    private static boolean hasError(ImportRowEntity rowInfo, ImportLogger logger) {
        List<ImportLogger.ImportLog> logs = logger.getLogCache().get(rowInfo.getRowIndex());
        return logs != null && !logs.isEmpty();
    }
}

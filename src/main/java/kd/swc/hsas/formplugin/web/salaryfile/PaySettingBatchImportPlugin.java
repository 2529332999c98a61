/*
 * Imports pay-setting rows in forced batches of 500. save first drops rows that earlier checks
 * already logged, rebuilds each remaining row down to its salary file, entry and row number, and
 * rejects every row whose salary file number appears more than once in the batch. The surviving
 * rows are validated on the common import thread pool. On this thread they are then filtered,
 * given an extra check when the import type is "new", and written. Last, each row's log messages
 * are merged into one. verifyUpdateNewAddImport takes the existing records per salary file id from
 * SalaryFileBlockBatchImportPlugin.getSalaryfileSubordinate.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.salaryfile.ImportRowEntity;
import kd.swc.hsas.business.salaryfile.SalaryFileImportDataOperate;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬发放设置导入
 */
public class PaySettingBatchImportPlugin extends BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(PaySettingBatchImportPlugin.class);
    private static final String IMPORT_TYPE_NEW = "new";
    private static final String IMPORT_TYPE_OVERRIDE = "override";
    private static final String IMPORT_TYPE_OVERRIDENEW = "overridenew";
    private static final String SALARYFILE = "salaryfile";
    private static final String ENTRYENTITY = "entryentity";
    private static final String KEYFIELDS = "KeyFields";
    private static final String IMPORTTYPE = "importtype";
    /**
     * 导入条数
     */
    private static final int BATCH_IMPORT_SIZE = 500;

    private long totalSpendTime = 0;
    private long totalImportCount = 0;

    @Override
    public String getBillFormId() {
        return super.getBillFormId();
    }

    protected boolean isForceBatch() {
        return true;
    }

    protected int getBatchImportSize() {
        return BATCH_IMPORT_SIZE;
    }

    public List<ComboItem> getOverrideFieldsConfig() {
        String billFormId = getBillFormId();
        String displayName = "";
        if (SWCStringUtils.equals("hsas_paysetting", billFormId)) {
            displayName = ResManager.loadKDString("薪资发放设置", "PaySettingBatchImportPlugin_1", "swc-hsas-formplugin");
        }
        LOGGER.info("PaySettingBatchImportPlugin displayName:{}", displayName);
        // The single override key offered is "number"; when the bill form is not "hsas_paysetting"
        // the display name stays empty.
        return Collections.singletonList(new ComboItem(new LocaleString(displayName), "number"));
    }

    @Override
    protected ApiResult save(List<ImportBillData> bills, ImportLogger logger) {
        LOGGER.error("-----------save()-----------------");
        // 获取所有正确的单据
        Map<String, ImportRowEntity> rightBillMaps = new HashMap(16);
        Set<String> repeatBills = new HashSet(16);
        ImportRowEntity rowInfo = null;
        // 将错误的和正确的进行过滤
        for (ImportBillData rowData : bills) {
            // The log cache is keyed by a row's start index; any entry there means the row failed
            // an earlier check, so it is counted as processed and failed and then skipped.
            Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
            int index = rowData.getStartIndex();
            // 根据校验失败队列和校验失败原因过滤错误数据
            List<ImportLogger.ImportLog> logList = logCache.get(index);
            if (logList != null && logList.size() > 0) {
                logger.tick();
                logger.fail();
                continue;
            }
            JSONObject rowDataData = rowData.getData();
            //多实体导入，根据实体路径获取具体的实体内容
            JSONObject jsonSalaryFile = rowDataData.getJSONObject(SALARYFILE);
            // A row without a salary file object is logged and never reaches rightBillMaps.
            if (jsonSalaryFile == null) {
                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("人员薪资档案为空,导入失败。", "PaySettingBatchImportPlugin_2", "swc-hsas-formplugin"), this.mainEntityType.getDisplayName());
                SalaryFileImportDataOperate.log(index, errorMsg, logger);
                continue;
            }
            // 重新组装行数据，只保留档案、分录和行号
            JSONObject data = new JSONObject(new LinkedHashMap<>());
            data.put(SALARYFILE, jsonSalaryFile);
            data.put(ENTRYENTITY, rowDataData.get(ENTRYENTITY));
            data.put("rowNum", rowDataData.get("rowNum"));
            rowData.setData(data);
            String salaryFileNumber = jsonSalaryFile.getString("number");
            // The first row per salary file number is kept and later ones mark the number as
            // repeated. Example: rows 3, 7 and 9 share a number; row 3 is stored, row 7 logs the
            // error on 7 and 3, and row 9 logs it on 9 and again on 3.
            if (!rightBillMaps.containsKey(salaryFileNumber)) {
                rowInfo = new ImportRowEntity(rowData.getStartIndex(), rowData.getEndIndex(), data);
                rightBillMaps.put(salaryFileNumber, rowInfo);
            } else {
                repeatBills.add(salaryFileNumber);
                String errorMsg = String.format(ResManager.loadKDString("一份人员薪资档案一次只能导入一份数据。档案“%s”存在多份数据，导入失败。", "PaySettingBatchImportPlugin_0", "swc-hsas-formplugin"),
                        salaryFileNumber, this.mainEntityType.getDisplayName());
                SalaryFileImportDataOperate.log(index, errorMsg, logger);
                //已进入 rightBillMaps 中的重复数据需要标注报错
                SalaryFileImportDataOperate.log(rightBillMaps.get(salaryFileNumber).getRowIndex(), errorMsg, logger);
            }
        }
        // 排除薪资档案编号重复的情况
        for (String number : repeatBills) {
            // Removal happens after the loop, so the first occurrence of a repeated number is
            // excluded too and none of its rows is imported.
            rightBillMaps.remove(number);
        }
        // 使用多线程验证数据
        List<ImportRowEntity> rightBills = rightBillMaps.values().stream().collect(Collectors.toList());
        int rightBillsSize = rightBills.size();
        // Captured on the calling thread and handed to the validator, which runs on a pool thread.
        RequestContext requestContext = RequestContext.get();
        MainEntityType mainEntityType = super.buildMainEntityType(null);
        // 如果有效记录数大于0
        if (rightBillsSize > 0) {
            LOGGER.info("PaySettingBatchImportPlugin MutiThreadValidator begin 1-1");
            Future<List<ImportRowEntity>> futureResult = SWCThreadPoolFactory.getCommonImportThreadpool()
                    .submit(new SalaryFileBlockBatchImportPlugin.MutiThreadValidator(mainEntityType, rightBills, logger, ctx, requestContext));
            try {
                // get() blocks until validation ends; the following steps run in order on this
                // thread: filter, check the "new" type, execute, then merge logs.
                List<ImportRowEntity> rowInfos = futureResult.get();
                LOGGER.info("PaySettingBatchImportPlugin filterImportableData begin 1-2");
                SalaryFileImportDataOperate.filterImportableData(mainEntityType, rowInfos, logger);
                LOGGER.info("PaySettingBatchImportPlugin verifyAddOrUpdateImport begin 1-3");
                verifyAddOrUpdateImport(rowInfos, mainEntityType, logger);
                LOGGER.info("PaySettingBatchImportPlugin executeImportData begin 1-4");
                SalaryFileImportDataOperate.executeImportData(mainEntityType, rowInfos, ctx, logger);
                LOGGER.info("PaySettingBatchImportPlugin wrapLineErrorInfo begin 1-5");
                wrapLineErrorInfo(logger);
                LOGGER.info("PaySettingBatchImportPlugin wrapLineErrorInfo end 1-6");
            } catch (InterruptedException | ExecutionException e) {
                LOGGER.error("mutil thread validate error : ", e);
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                String errorMsg = ResManager.loadKDString("数据校验异常，导入失败。", "PaySettingBatchImportPlugin_3", "swc-hsas-formplugin");
                for (ImportRowEntity rightBill : rightBills) {
                    SalaryFileImportDataOperate.log(rightBill.getRowIndex(), errorMsg, logger);
                }
            }
        }
        // Always returns null; results are reported only through the logger.
        return null;
    }

    /**
     * Replaces each row's log list with one log whose text is the list's string form. The "[" and
     * "]" characters are stripped from its ends and every ";" is turned into a CRLF line break, so
     * "[x;y]" becomes "x", a line break, then "y". It runs after execution, so it also rewrites
     * logs written by the earlier filtering loop.
     */
    private void wrapLineErrorInfo(ImportLogger logger) {
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
        if (CollectionUtils.isEmpty(logCache)) {
            return;
        }
        Iterator<Map.Entry<Integer, List<ImportLogger.ImportLog>>> iterator = logCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, List<ImportLogger.ImportLog>> next = iterator.next();
            List<ImportLogger.ImportLog> value = next.getValue();
            String strip = StringUtils.strip(value.toString(), "[]");
            strip = strip.replaceAll(";", "\r\n");
            List<ImportLogger.ImportLog> importLogs = new ArrayList<>(10);
            importLogs.add(new ImportLogger.ImportLog(strip));
            next.setValue(importLogs);
        }
    }

    private void verifyAddOrUpdateImport(List<ImportRowEntity> rowInfos, MainEntityType mainEntityType, ImportLogger logger) {
        String importType = (String) ctx.getOption().get(IMPORTTYPE);
        // Only the "new" import type gets the existing-record check; "override", "overridenew" and
        // any other value leave the rows as they are.
        switch (importType) {
            case IMPORT_TYPE_NEW:
                verifyUpdateNewAddImport(rowInfos, mainEntityType, logger);
                break;
            case IMPORT_TYPE_OVERRIDE:
                break;
            case IMPORT_TYPE_OVERRIDENEW:
                break;
            default:
                break;
        }
    }

    /**
     * For each row, first sets the manual-modify flag and the entry display fields, then looks up
     * existing records for the row's salary file id. More than one record logs an error and skips
     * the row. Exactly one is stored under the salary file number and marks the row with
     * isLastVersion true. No record leaves the row as is.
     */
    private void verifyUpdateNewAddImport(List<ImportRowEntity> rowInfos, MainEntityType mainEntityType, ImportLogger logger) {
        String entityId = mainEntityType.getName();
        //查询薪资档案信息
        Map<Long, List<DynamicObject>> salaryfileSubordinateMap = SalaryFileBlockBatchImportPlugin.getSalaryfileSubordinate(rowInfos, mainEntityType);

        for (ImportRowEntity rowInfo : rowInfos) {

            DynamicObject entityDyobj = (DynamicObject) rowInfo.getEntityDyobj(entityId);
            // Runs before the null salary file check, so rows without a salary file still get
            // their fields set.
            setEntityFiledValue(entityDyobj);
            DynamicObject salaryfileDyObj = entityDyobj.getDynamicObject(SALARYFILE);
            if (salaryfileDyObj == null) {
                continue;
            }
            String salaryfileNumber = salaryfileDyObj.getString("number");
            Long salaryfileId = salaryfileDyObj.getLong("id");
            List<DynamicObject> salaryfileSubordinates = salaryfileSubordinateMap.get(salaryfileId);
            if (salaryfileSubordinates != null && salaryfileSubordinates.size() > 1) {
                //薪资档案存在多条记录
                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("薪资档案：%s存在多条记录。", "SalaryFileBlockBatchImportPlugin_3", "swc-hsas-formplugin"), salaryfileNumber);
                SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                continue;
            }
            if (salaryfileSubordinates != null && salaryfileSubordinates.size() == 1) {
                DynamicObject salaryfileSubordinateDyObj = salaryfileSubordinates.get(0);
                rowInfo.putEntityDyobj(salaryfileNumber, salaryfileSubordinateDyObj);
                rowInfo.putStoreMap("isLastVersion", Boolean.TRUE);
            }
        }

    }

    /**
     * Marks the object as manually modified and renumbers entry rows so seq runs 1..n in
     * collection order. Display text comes from the item name only when the mark is "1" and the
     * name is non-empty; otherwise it is the mark itself. Example: mark "1" with name "Base" shows
     * "Base", mark "1" with an empty name shows "1", and mark "2" shows "2".
     */
    private void setEntityFiledValue(DynamicObject entityDyobj) {
        entityDyobj.set("ismanuallymodify", Boolean.TRUE);
        DynamicObjectCollection collection = entityDyobj.getDynamicObjectCollection(ENTRYENTITY);
        for (int index = 0, size = collection.size(); index < size; index++) {
            DynamicObject payObj = collection.get(index);
            String salaryItemName = payObj.getString("salaryitem.name");
            String salaryItemMark = payObj.getString("salaryitemmark");
            if ("1".equals(salaryItemMark)) {
                payObj.set("salaryitemshow", SWCStringUtils.isEmpty(salaryItemName) ? salaryItemMark : salaryItemName);
            } else {
                payObj.set("salaryitemshow", salaryItemMark);
            }
            payObj.set("seq", index + 1);

        }
    }
}

/*
 * Imports salary-file sub-records batch by batch. Each save drops rows that already have logged
 * errors and sorts the rest by their "bsed" date. It then splits them into rounds in which each
 * salary-file number appears at most once, and validates every round on a shared thread pool.
 * After that it goes back through the rounds in submission order, filtering, checking each round
 * against the chosen import type and executing it. The instance keeps running totals of time and
 * row counts across save calls, and these are used only for logging.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryfile.ImportRowEntity;
import kd.swc.hsas.business.salaryfile.SalaryFileImportDataConvert2DyObj;
import kd.swc.hsas.business.salaryfile.SalaryFileImportDataOperate;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;

/**
 * Runs as a batch import plugin whose per-batch work is done in save; the nested validator carries
 * one round to a pool thread.
 */
public class SalaryFileBlockBatchImportPlugin extends BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileBlockBatchImportPlugin.class);
    /**
     * Values of the "importtype" option that verifyAddOrUpdateImport switches on; any other value
     * skips the new/override checks entirely.
     */
    private static final String IMPORT_TYPE_NEW = "new";
    private static final String IMPORT_TYPE_OVERRIDE = "override";
    private static final String IMPORT_TYPE_OVERRIDENEW = "overridenew";
    private static final String SALARYFILE = "salaryfile";
    private static final String ENTRYENTITY = "entryentity";

    /**
     * Option keys read from the import context: the chosen key fields for override modes and the
     * import mode itself.
     */
    private static final String KEYFIELDS = "KeyFields";
    private static final String IMPORTTYPE = "importtype";
    /**
     * Rows per batch reported by getBatchImportSize, paired with isForceBatch answering true.
     */
    private static final int BATCH_IMPORT_SIZE = 500;
    /**
     * Running totals summed over every save call on this instance and only logged, never reset or
     * read elsewhere; the count includes rows rejected by getRightBills.
     */
    private long totalSpendTime = 0L;
    private long totalImportCount = 0L;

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

    /**
     * Offers the salary file as the only override key, with a localized label; verifyKeyFields
     * later logs an error on rows whenever any other key combination reaches the override modes.
     */
    public List<ComboItem> getOverrideFieldsConfig() {
        String salaryfileField = ResManager.loadKDString("薪酬档案",
                "SalaryFileBlockBatchImportPlugin_6", "swc-hsas-formplugin", new Object[0]);
        return Collections.singletonList(new ComboItem(new LocaleString(
                salaryfileField), SALARYFILE));
    }

    /**
     * 薪酬档案分组导入，每组内薪酬档案编码不重复
     *
     * @param duplicateGroupList 分组后的请求数据
     * @param rowdatas           请求数据
     */
    private void getImportRowInfo(List<List<ImportRowEntity>> duplicateGroupList,
           List<ImportBillData> rowdatas, ImportLogger importLogger) {
        // Peels off one round per call and recurses on the leftovers, so the recursion depth
        // equals the highest count of rows sharing one number. Example: numbers A,B,A,C,A give
        // [A,B,C], then [A], then [A], then an empty leftover list that ends the recursion.
        LOGGER.info("SalaryFileBlockBatchImportPlugin#getImportRowInfo -----------start----{}", rowdatas.size());
        Set<String> salaryFileNumberSets = new HashSet<>(16);
        List<ImportRowEntity> rowInfoList = new ArrayList<>(10);
        List<ImportBillData> leftRowDatas = new ArrayList<>(10);
        ImportRowEntity rowInfo = null;
        if (rowdatas.isEmpty()) {
            LOGGER.info("SalaryFileBlockBatchImportPlugin#getImportRowInfo -----------end----");
            return;
        }
        // Input order is kept, and save sorted it by date first, so the earliest-dated row of each
        // salary file lands in the earliest round.
        for (ImportBillData rowdata : rowdatas) {
            JSONObject jsonSalaryFile = rowdata.getData().getJSONObject(SALARYFILE);
            String salaryFileNumber = jsonSalaryFile.getString("number");
            // Set.add returns false for a number already taken in this round, which defers the
            // row; a null number is treated like one ordinary value, so rows without a number are
            // spread one per round too.
            if (salaryFileNumberSets.add(salaryFileNumber)) {
                rowInfo = new ImportRowEntity(rowdata.getStartIndex(), rowdata.getEndIndex(),
                        rowdata.getData());
                // Ticks once per row as it is placed into a round, so deferred rows are ticked on
                // a later recursion rather than twice.
                importLogger.tick();
                rowInfoList.add(rowInfo);
            } else {
                leftRowDatas.add(rowdata);
            }
        }
        // Cleared before recursing, so the next round starts with every number available again.
        salaryFileNumberSets.clear();
        duplicateGroupList.add(rowInfoList);
        LOGGER.info("SalaryFileBlockBatchImportPlugin#getImportRowInfo -----------ing----{}", rowdatas.size());
        getImportRowInfo(duplicateGroupList, leftRowDatas, importLogger);
    }

    @Override
    protected ApiResult save(List<ImportBillData> bills, ImportLogger logger) {
        // Steps must run in this order: error rows are removed before grouping so they are not
        // ticked twice, and the sort must precede grouping for rounds to follow date order.
        long start = System.currentTimeMillis();
        LOGGER.info("-----------save()-----------------begin");
        //剔除已有错误日志的行
        List<ImportBillData> rightBills = getRightBills(bills, logger);
        //根据起期升序排列
        rightBills.sort(Comparator.comparing(bill -> bill.getData().getDate("bsed")));
        List<List<ImportRowEntity>> duplicateGroupList = new ArrayList<>();
        //按薪酬档案分组
        getImportRowInfo(duplicateGroupList, rightBills, logger);
        dealDuplicateGroupList(logger, duplicateGroupList);
        long end = System.currentTimeMillis();
        totalSpendTime += (end - start);
        totalImportCount += bills.size();
        LOGGER.info("SalaryFileBlockBatchImportPlugin#save,{} data use total time is：{}", totalImportCount,
                totalSpendTime);
        LOGGER.info("-----------save()-----------------end");
        // The outcome is reported only through the logger; the method returns null.
        return null;
    }

    private void dealDuplicateGroupList(ImportLogger logger, List<List<ImportRowEntity>> duplicateGroupList) {
        if (duplicateGroupList.isEmpty()) {
            return;
        }
        // Captured on the calling thread because pool threads do not carry it; each worker
        // installs a copy before touching data services.
        RequestContext rc = RequestContext.get();
        // Built once and shared read-only by all workers and by the later filter, verify and
        // execute steps.
        MainEntityType mainEntityType = super.buildMainEntityType(null);
        List<Future<List<ImportRowEntity>>> futureResults = new ArrayList<>(duplicateGroupList.size());
        for (List<ImportRowEntity> rowInfos : duplicateGroupList) {
            Future<List<ImportRowEntity>> futureResult = SWCThreadPoolFactory
                    .getSalaryfileImportThreadPool()
                    .submit(new MutiThreadValidator(mainEntityType, rowInfos, logger, ctx, rc));
            futureResults.add(futureResult);
        }
        try {
            // Futures are awaited in submission order, so round n is fully imported before round
            // n+1 is filtered and verified, while later rounds may still be validating in
            // parallel. Because a round holds distinct numbers, each salary file's rows are
            // applied one round at a time in date order.
            for (Future<List<ImportRowEntity>> result : futureResults) {
                List<ImportRowEntity> rowInfos = result.get();
                // 筛选出可以导入的数据
                rowInfos = SalaryFileImportDataOperate.filterImportableData(mainEntityType, rowInfos, logger);
                // 验证新增、覆盖导入方式
                verifyAddOrUpdateImport(rowInfos, mainEntityType, logger);
                SalaryFileImportDataOperate.executeImportData(mainEntityType, rowInfos, ctx, logger);
            }
        } catch (InterruptedException | ExecutionException e) {
            LOGGER.error("mutil thread validate error : ", e);
        }
    }

    /**
     * Splits a batch by whether the logger already holds messages for a row, looked up by the
     * row's start index.
     */
    private List<ImportBillData> getRightBills(List<ImportBillData> bills, ImportLogger logger) {
        List<ImportBillData> rightBills = new ArrayList<>(10);
        for (ImportBillData rowdata : bills) {
            Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
            List<ImportLogger.ImportLog> logList = logCache.get(rowdata.getStartIndex());
            // A rejected row is ticked and failed here, because it will never reach
            // getImportRowInfo, which ticks only the rows it groups.
            if (logList != null && logList.size() > 0) {
                // 有异常，则异常日志计数，行数计数都要加一。
                logger.tick();
                logger.fail();
            } else {
                rightBills.add(rowdata);
            }
        }
        return rightBills;
    }

    /**
     * Callable for one round: converts its rows to entity objects and validates them under the
     * caller's request context, returning the rows for the sequential steps in
     * dealDuplicateGroupList.
     */
    static class MutiThreadValidator implements Callable<List<ImportRowEntity>> {

        private MainEntityType mainEntityType;
        private List<ImportRowEntity> rowInfos;
        private ImportLogger logger;
        private ImportContext ctx;
        private RequestContext rc;

        /**
         * 并行验证
         */
        public MutiThreadValidator(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos,
                                   ImportLogger logger, ImportContext ctx, RequestContext rc) {
            super();
            this.mainEntityType = mainEntityType;
            // Keeps its own list so changes the worker makes to the list do not touch the caller's
            // group list; the row entities themselves are shared.
            this.rowInfos = new ArrayList<>(rowInfos);
            this.logger = logger;
            this.ctx = ctx;
            this.rc = rc;
        }

        @Override
        public List<ImportRowEntity> call() throws Exception {

            try {
                // Installs a copy of the submitting thread's context; the finally block clears it
                // so a reused pool thread does not keep this request's context.
                RequestContext.copyAndSet(rc);
                LOGGER.info("SalaryFileBlockBatchImportPlugin assembleImportData begin 1-1");
                // Conversion must precede validation, since validation works on the entity objects
                // the conversion attaches to each row.
                SalaryFileImportDataConvert2DyObj.assembleImportData(mainEntityType, rowInfos, logger);
                LOGGER.info("SalaryFileBlockBatchImportPlugin validateImportData begin 1-2");
                SalaryFileImportDataOperate.validateImportData(mainEntityType, rowInfos, logger, ctx);
                LOGGER.info("SalaryFileBlockBatchImportPlugin validateImportData end 1-3");
            } catch (Throwable e) {
                LOGGER.error("MutiThreadValidate : ", e);
                // On any failure every row of the round gets the same message, with String.valueOf
                // turning a null message into the text "null".
                for (ImportRowEntity rowInfo : rowInfos) {
                    SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), String.valueOf(e.getMessage()), logger);
                }
                return new ArrayList<>();
            } finally {
                RequestContext.set(null);
            }
            // Returns a fresh list rather than the worker's own field.
            return new ArrayList<>(rowInfos);
        }

    }

    /**
     * 验证新增、覆盖导入方式
     */
    private void verifyAddOrUpdateImport(List<ImportRowEntity> rowInfos, MainEntityType mainEntityType, ImportLogger logger) {
        // Both values come from the user's import options; keyFields may be null when no key was
        // chosen, and verifyKeyFields reports that.
        String importType = (String) ctx.getOption().get(IMPORTTYPE);
        String keyFields = (String) ctx.getOption().get(KEYFIELDS);
        switch (importType) {
            case IMPORT_TYPE_NEW:
                verifyNewAddImport(rowInfos, mainEntityType, logger);
                break;
            case IMPORT_TYPE_OVERRIDE:
                verifyUpdateImport(rowInfos, mainEntityType, logger, keyFields);
                break;
            case IMPORT_TYPE_OVERRIDENEW:
                verifyUpdateNewAddImport(rowInfos, mainEntityType, logger, keyFields);
                break;
            default:
                break;
        }

    }

    /**
     * 新增导入
     */
    private void verifyNewAddImport(List<ImportRowEntity> rowInfos,
            MainEntityType mainEntityType, ImportLogger logger) {
        // For plain new imports a salary file that already has a record of this entity is an
        // error; rows whose salary file did not resolve are skipped here.
        String entityId = mainEntityType.getName();
        // 对导入过来的数据获取单据编码
        for (ImportRowEntity rowInfo : rowInfos) {
            DynamicObject entityDyobj = rowInfo.getEntityDyobj(entityId);
            DynamicObject salaryfileDyObj = entityDyobj.getDynamicObject(SALARYFILE);
            if (salaryfileDyObj == null) {
                continue;
            }
            String salaryfileNumber = salaryfileDyObj.getString("number");
            Long salaryfileId = salaryfileDyObj.getLong("id");
            // 获取薪资档案下所有 salaryfileMap
            Map<Long, List<DynamicObject>> salaryfileSubordinateMap = getSalaryfileSubordinate(rowInfos, mainEntityType);
            List<DynamicObject> salaryfileSubordinate = salaryfileSubordinateMap.get(salaryfileId);
            if (salaryfileSubordinate != null) {
                String errorMsg = MessageFormat.format(ResManager.loadKDString(
                        "薪资档案:{0}已存在{1},请选择更新导入。",
                        "SalaryFileBlockBatchImportPlugin_0", "swc-hsas-formplugin", new Object[0]),
                        salaryfileNumber, mainEntityType.getDisplayName());
                SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
            }
        }
    }

    /**
     * 更新导入
     */
    private void verifyUpdateImport(List<ImportRowEntity> rowInfos,
            MainEntityType mainEntityType, ImportLogger logger, String keyFields) {
        // Override mode requires exactly one existing record per salary file: none or several log
        // an error, and exactly one is attached to the row.
        String entityId = mainEntityType.getName();

        // 获取薪资档案下所有 salaryfileMap
        Map<Long, List<DynamicObject>> salaryfileSubordinateMap = getSalaryfileSubordinate(rowInfos, mainEntityType);
        // 对导入过来的数据获取单据编码
        for (ImportRowEntity rowInfo : rowInfos) {
            // The key-field rule is checked per row, so a wrong choice logs the same message on
            // every row of the round.
            verifyKeyFields(rowInfo.getRowIndex(), keyFields, logger);
            DynamicObject entityDyobj = rowInfo.getEntityDyobj(entityId);
            DynamicObject salaryfileDyObj = entityDyobj.getDynamicObject(SALARYFILE);
            if (salaryfileDyObj == null) {
                continue;
            }
            String salaryfileNumber = salaryfileDyObj.getString("number");
            Long salaryfileId = salaryfileDyObj.getLong("id");
            List<DynamicObject> salaryfileSubordinates = salaryfileSubordinateMap
                    .get(salaryfileId);

            if (salaryfileSubordinates == null) {
                String errorMsg = MessageFormat.format(ResManager.loadKDString(
                        "薪资档案:{0}不存在{1}，请选择其他导入方式。",
                        "SalaryFileBlockBatchImportPlugin_1", "swc-hsas-formplugin", new Object[0]),
                        salaryfileNumber, mainEntityType.getDisplayName());
                SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                continue;
            }

            // The null check is already settled by the branch above; this branch only separates
            // several matching records from one.
            if (salaryfileSubordinates != null && salaryfileSubordinates.size() > 1) {
                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString(
                        "薪资档案：%s存在多条记录。",
                        "SalaryFileBlockBatchImportPlugin_3", "swc-hsas-formplugin", new Object[0]),
                        salaryfileNumber);
                SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                continue;
            }
            // Exactly one record remains at this point, so index 0 is that record.
            DynamicObject salaryfileSubordinateDyObj = salaryfileSubordinates.get(0);
            // 将已有数据回写，为更新做准备
            rowInfo.putEntityDyobj(salaryfileNumber, salaryfileSubordinateDyObj);
        }

    }

    /**
     * 更新新增导入
     */
    private void verifyUpdateNewAddImport(List<ImportRowEntity> rowInfos,
            MainEntityType mainEntityType, ImportLogger logger, String keyFields) {
        // Mixed mode: no existing record lets the row go on as new, one record is attached for
        // update, and several log an error.
        String entityId = mainEntityType.getName();

        // 获取薪资档案下所有 salaryfileMap
        Map<Long, List<DynamicObject>> salaryfileSubordinateMap = getSalaryfileSubordinate(rowInfos, mainEntityType);
        // 对导入过来的数据获取单据编码
        for (ImportRowEntity rowInfo : rowInfos) {
            verifyKeyFields(rowInfo.getRowIndex(), keyFields, logger);
            DynamicObject entityDyobj = rowInfo.getEntityDyobj(entityId);
            DynamicObject salaryfileDyObj = entityDyobj.getDynamicObject(SALARYFILE);
            if (salaryfileDyObj == null) {
                continue;
            }
            String salaryfileNumber = salaryfileDyObj.getString("number");
            Long salaryfileId = salaryfileDyObj.getLong("id");
            List<DynamicObject> salaryfileSubordinates = salaryfileSubordinateMap
                    .get(salaryfileId);

            if (salaryfileSubordinates != null && salaryfileSubordinates.size() > 1) {
                String errorMsg = MessageFormat.format(ResManager.loadKDString(
                        "薪资档案:{0}存在多条{1}。",
                        "SalaryFileBlockBatchImportPlugin_2", "swc-hsas-formplugin", new Object[0]),
                        salaryfileNumber, mainEntityType.getDisplayName());
                SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                continue;
            }

            if (salaryfileSubordinates != null && salaryfileSubordinates.size() == 1) {
                DynamicObject salaryfileSubordinateDyObj = salaryfileSubordinates.get(0);
                // 将已有数据回写，为更新做准备
                rowInfo.putEntityDyobj(salaryfileNumber, salaryfileSubordinateDyObj);
            }
        }
    }

    /**
     * Accepts only a key selection equal to "salaryfile" once commas are removed: "salaryfile,"
     * passes, while "salaryfile,number" becomes "salaryfilenumber" and fails.
     */
    private void verifyKeyFields(int rowIndex, String keyFields, ImportLogger logger) {
        if (keyFields == null) {
            String errorMsg = ResManager.loadKDString(
                    "数据替换规则唯一值必须选择薪资档案。",
                    "SalaryFileBlockBatchImportPlugin_5", "swc-hsas-formplugin", new Object[0]);
            SalaryFileImportDataOperate.log(rowIndex, errorMsg, logger);
        } else {
            String keyField = keyFields.replaceAll(",", "");
            if (keyField == null || !SALARYFILE.equals(keyField)) {
                String errorMsg = ResManager.loadKDString(
                        "数据替换规则唯一值必须选择薪资档案。",
                        "SalaryFileBlockBatchImportPlugin_5", "swc-hsas-formplugin", new Object[0]);
                SalaryFileImportDataOperate.log(rowIndex, errorMsg, logger);
            }
       }
    }

    /**
     * 获取薪资档案下所有 salaryfileMap
     *
     * @return salaryfileSubordinateMap
     */
    public static Map<Long, List<DynamicObject>> getSalaryfileSubordinate(List<ImportRowEntity> rowInfos,
            MainEntityType mainEntityType) {
        List<Long> salaryfileIds = new ArrayList<>(rowInfos.size());
        String entityId = mainEntityType.getName();
        for (ImportRowEntity rowInfo : rowInfos) {
            DynamicObject entityDyobj = rowInfo.getEntityDyobj(entityId);
            // Rows whose salary file did not resolve add no id and therefore no map entry.
            DynamicObject salaryfileDyObj = entityDyobj.getDynamicObject(SALARYFILE);

            if (salaryfileDyObj == null) {
                continue;
            }
            Long pkId = salaryfileDyObj.getLong("id");
            salaryfileIds.add(pkId);
        }
        Map<Long, List<DynamicObject>> salaryfileSubordinateMap = new HashMap<>();
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties(mainEntityType);
        // The entry sequence is appended to the entity's standard select list so the loaded
        // records carry entry sequence numbers as well.
        selectProperties += ",entryentity.seq";
        DynamicObject[] dys = querySalaryfileSubordinateInfo(entityId, selectProperties, salaryfileIds);

        if (dys != null) {
            List<DynamicObject> salaryfileSubordinates = null;
            for (DynamicObject dynamicObj : dys) {
                // Records are appended to a per-id list in query order; a list longer than one is
                // what the verify methods report as several records.
                Long salaryfileId = dynamicObj.getLong("salaryfile.id");
                salaryfileSubordinates = salaryfileSubordinateMap.get(salaryfileId);
                if (salaryfileSubordinates == null) {
                    salaryfileSubordinates = new ArrayList<>();
                    salaryfileSubordinates.add(dynamicObj);
                } else {
                    salaryfileSubordinates.add(dynamicObj);
                }
                salaryfileSubordinateMap.put(salaryfileId, salaryfileSubordinates);
            }
        }
        return salaryfileSubordinateMap;
    }

    /**
     * Queries the given entity for records whose salary-file id is in the list, with the filter
     * passed through BaseDataHisHelper.addHisCurrFilter so only rows its history condition admits
     * are returned.
     */
    public static DynamicObject[] querySalaryfileSubordinateInfo(String tableName, String selectProperties,
            List<Long> salaryfileIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(tableName);
        QFilter filter = new QFilter("salaryfile.id", "in", salaryfileIds);
        BaseDataHisHelper.addHisCurrFilter(filter);
        return helper.query(selectProperties, new QFilter[] {filter});
    }

    /**
     * Collects the salary-item numbers from every entry of every given record, in record then
     * entry order with duplicates kept, under the single key salaryfileNumber.
     */
    protected Map<String, List<String>> getSalaryItemNumberMap(String salaryfileNumber,
            List<DynamicObject> salaryfileSubordinates) {
        Map<String, List<String>> salaryItemNumberMap = new HashMap<>();
        List<String> salaryItemNumList = new ArrayList<>();
        if (salaryfileSubordinates != null) {
            // 收集分录中的薪酬项目编码
            for (DynamicObject dynamicObj : salaryfileSubordinates) {
                DynamicObjectCollection entryEntityColl = dynamicObj
                        .getDynamicObjectCollection(ENTRYENTITY);
                for (DynamicObject entryDy : entryEntityColl) {
                    String salaryItemNumber = entryDy.getString("salaryitem.number");
                    salaryItemNumList.add(salaryItemNumber);
                }
            }
        }
        // 薪资档案编码对应薪酬项目编码
        salaryItemNumberMap.put(salaryfileNumber, salaryItemNumList);
        return salaryItemNumberMap;
    }

}

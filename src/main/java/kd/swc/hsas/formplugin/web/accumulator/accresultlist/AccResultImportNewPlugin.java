/*
 * Imports rows of accumulator-result initialization data, given as maps from column index to cell
 * text, and stores them as hsas_accresult records. dataImport runs the rows through a fixed chain
 * of filters: required-field checks, batch lookups with per-row validation, a salary-calculation
 * mutex check on each person, and a duplicate check that sorts each row into a new record or an
 * overwrite of one stored record. Every rejected row is reported to processHandler with
 * putRowError and counted with incrByProgress(0, 1). Accepted rows are counted with
 * incrByProgress(1, 0) before the final save, which runs in a new transaction and then releases
 * the person mutexes.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.accumulator.AccCalMutexUtils;
import kd.swc.hsas.business.accumulator.AccResultCheckService;
import kd.swc.hsas.business.accumulator.AccResultPermService;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.EntryImportContext;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

/**
 * name:AccResultImportNewPlugin
 * function: 累加结果初始化数据导入
 */
public class AccResultImportNewPlugin {

    private static final Log logger = LogFactory.getLog(AccResultImportNewPlugin.class);

    // Excel列序号
    private static final int EMPNUMBER_INDEX = 0;// 工号序号
    private static final int FILENUMBER_INDEX = 1;// 薪资档案编号序号
    private static final int ACCNUMBER_INDEX = 3;// 累加器编号序号
    private static final int STARTDATE_INDEX = 6;// 累加开始日期序号
    private static final int CURRENCY_INDEX = 8;// 币种编号序号
    private static final int RESULTVALUE_INDEX = 9;// 累加结果值序号

    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    /**
     * Joins the employee id, salary file id and accumulator id into one text key, so file rows and
     * stored records can be matched on the same triple.
     */
    private static final String CONNECTOR = "@;@";

    /**
     * Used as the instance number and the adjustment entry seq of imported results, and as the
     * value of the match-all seed filter in checkRepeatData.
     */
    private static final int DEFAULT_NUM = 1;
    private static final String ISADJUST_YES = "1";

    /**
     * Receives every row error, keyed by the Excel row number, and the success and failure counts
     * that drive the import progress.
     */
    private ProgressHandler processHandler;

    /**
     * Filled only by checkRepeatData with the stored records whose values were overwritten;
     * dataImport sends these to update rather than save.
     */
    private DynamicObjectCollection accResultUpdateList;// 更新的累加结果

    /**
     * Filled only by checkRepeatData with freshly created instances for triples that have no
     * stored record; dataImport sends these to save.
     */
    private DynamicObjectCollection accResultSaveList;// 保存的累加结果

    public AccResultImportNewPlugin(ProgressHandler processHandler) {
        this.processHandler = processHandler;
        this.accResultUpdateList = new DynamicObjectCollection();
        this.accResultSaveList = new DynamicObjectCollection();
    }

    /**
     * Each stage returns only the rows that passed it, keyed by Excel row number, and reports its
     * own failures. An empty result ends the import early, so later lookups and mutexes are never
     * attempted for a fully rejected batch.
     */
    public void dataImport(List<Map<Integer, String>> dataRow) {
        logger.info("dataImport begin");
        // 1. 检查必填项是否为空
        Set<String> fileNumberSet = new HashSet<>(dataRow.size());
        // Besides filtering, this fills fileNumberSet with the salary file numbers of passing
        // rows, which checkData needs for its single batch lookup of salary files.
        Map<Integer, Map<Integer, String>> successRowMap = checkNullData(dataRow, fileNumberSet);
        if (successRowMap.size() == 0) {
            logger.info("all data checkNullData no pass");
            return;
        }
        // 2. 数据校验
        Map<Long, Map<String, Long>> personIndexMap = new HashMap<>(16);
        // Also fills personIndexMap, keyed by person index id, with the employee and salary file
        // of each passing row; the mutex check in the next stage works on this map.
        Map<Integer, DynamicObject> successDataMap = checkData(successRowMap, fileNumberSet, personIndexMap);
        if (successDataMap.size() == 0) {
            logger.info("all data checkData no pass");
            return;
        }
        // 3. 检查当前任职是否薪酬核算中
        Set<Long> personIndexIdSet = new HashSet<>(16);
        // personIndexIdSet receives the person index ids for which a mutex record was added; the
        // finally block below releases exactly these.
        successDataMap = checkPersonIsCalingOrAdjust(successDataMap, personIndexMap, personIndexIdSet);
        if (successDataMap.size() == 0) {
            logger.info("all data checkPersonIsCalingOrAdjust no pass");
            return;
        }
        // 4. 校验是否重复数据
        checkRepeatData(successDataMap);
        // 5. 保存累加结果、可以释放薪酬核算中的人员
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
            // The save and update calls are skipped when a list is empty, e.g. when every row
            // passed validation but failed the duplicate check.
            if (accResultSaveList.size() > 0) {
                helper.save(accResultSaveList);
            }
            if (accResultUpdateList.size() > 0) {
                DynamicObject[] updateArr = new DynamicObject[accResultUpdateList.size()];
                helper.update(accResultUpdateList.toArray(updateArr));
            }
        } catch (Exception e) {
            logger.error("dataImport save error,", e);
            // Marks the transaction for rollback before close in finally, then rethrows with the
            // original message so the caller sees the failure.
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            txHandle.close();
            // Placed in finally so the mutexes added in step 3 are released with the same type
            // code "3" whether the save succeeds or fails.
            if (personIndexIdSet.size() > 0) {
                AccCalMutexUtils.releaseSalaryCalMutexData(personIndexIdSet, "3");
            }
        }
        logger.info("dataImport end");
    }

    /**
     * <li>检查当前任职是否薪酬核算中或调整单处理中
     * 
     * @param dataMap
     *            校验结果待数据库保存的累加结果数据
     * @param personIndexMap
     *            通过校验的任职组织关系数据
     * @param personIndexIdSet
     *            通过校验的任职组织关系数据的任职组织关系id
     * @return Map<Integer, DynamicObject> 校验通过的数据
     */
    private Map<Integer, DynamicObject> checkPersonIsCalingOrAdjust(Map<Integer, DynamicObject> dataMap,
            Map<Long, Map<String, Long>> personIndexMap, Set<Long> personIndexIdSet) {
        // errorDataMap is filled by the two AccCalMutexUtils calls and maps a person index id to a
        // message; a row is rejected when its person index id has a non-empty message.
        Map<Integer, DynamicObject> successDataMap = new HashMap<>(dataMap.size());
        Map<Long, String> errorDataMap = new HashMap<>(personIndexMap.size());
        AccCalMutexUtils.checkPersonHrIsCalingAndAddMutexData(personIndexMap, errorDataMap);
        personIndexIdSet.addAll(AccCalMutexUtils.addSalaryCalMutexData(personIndexMap, errorDataMap, "3"));
        // With no messages at all, the input map is returned as is and no row is dropped.
        if (errorDataMap.size() == 0) {
            return dataMap;
        }
        String msg;
        for (Map.Entry<Integer, DynamicObject> entry : dataMap.entrySet()) {
            // Several rows may share one person index id, so a single message can reject more than
            // one row.
            msg = errorDataMap.get(entry.getValue().getLong("personindexid"));
            if (SWCStringUtils.isNotEmpty(msg)) {
                processHandler.putRowError(entry.getKey(), msg);
                processHandler.incrByProgress(0, 1);
                continue;
            }
            successDataMap.put(entry.getKey(), entry.getValue());
        }
        return successDataMap;
    }

    /**
     * <li>获取待保存的累加结果数据Map
     * 
     * @param dataMap
     * @param filter
     * @return Map<String, List<DynamicObject>> 待保存的累加结果数据Map
     */
    private Map<String, List<DynamicObject>> getImportDataMap(Map<Integer, DynamicObject> dataMap, QFilter filter) {
        // Groups the rows by the employee/file/accumulator key and collects the four id sets. Any
        // list larger than one is a duplicate inside the import file.
        Map<String, List<DynamicObject>> importAccDataMap = new HashMap<>(dataMap.size());
        DynamicObject importAccData = null;
        String key;
        List<DynamicObject> tempList = null;
        Set<Long> peronIndexIdSet = new HashSet<>(dataMap.size());
        Set<Long> accIdSet = new HashSet<>(dataMap.size());
        Set<Long> employeeIdSet = new HashSet<>(dataMap.size());
        Set<Long> fileIdSet = new HashSet<>(dataMap.size());
        for (Map.Entry<Integer, DynamicObject> entry : dataMap.entrySet()) {
            importAccData = entry.getValue();
            peronIndexIdSet.add(importAccData.getLong("personindexid"));
            accIdSet.add(importAccData.getLong("acc"));
            employeeIdSet.add(importAccData.getLong("employee"));
            fileIdSet.add(importAccData.getLong("salaryfile"));
            key = importAccData.getLong("employee") + CONNECTOR + importAccData.getLong("salaryfile") + CONNECTOR
                    + importAccData.getLong("acc");
            tempList = importAccDataMap.get(key);
            if (tempList == null) {
                tempList = new ArrayList<>(10);
                importAccDataMap.put(key, tempList);
            }
            tempList.add(importAccData);
        }
        // These conditions are added to the caller's filter object in place, which is how
        // checkRepeatData's later query gets narrowed to the ids in this batch.
        filter.and(new QFilter("employee.id", "in", employeeIdSet));
        // Each id set is matched on its own, so the query can return stored records whose
        // combination is not in the file; the composite key used later sorts those out.
        filter.and("personindexid", "in", peronIndexIdSet);
        filter.and("acc.id", "in", accIdSet);
        filter.and("salaryfile.id", "in", fileIdSet);
        return importAccDataMap;
    }

    /**
     * <li>检查数据是否重复
     * 
     * @param dataMap
     */
    private void checkRepeatData(Map<Integer, DynamicObject> dataMap) {
        // 1.组装待保存数据
        QFilter accResultFilter = new QFilter("1", "=", DEFAULT_NUM);
        // Must run before getExistAccResultMap, because that query uses accResultFilter, which
        // only gets its id conditions here; on its own the seed filter "1 = 1" matches every
        // record.
        Map<String, List<DynamicObject>> tempAccMap = getImportDataMap(dataMap, accResultFilter);
        // 2.获取系统中的累加结果数据
        Set<Long> existAccResultIdSet = new HashSet<>(16);
        Map<String, List<DynamicObject>> accResultDbMap = getExistAccResultMap(accResultFilter, existAccResultIdSet);
        // 3.已关联明细的累加结果实例
        AccResultCheckService checkService = new AccResultCheckService();
        // Maps stored result ids to their detail rows; a result with details produced by salary
        // calculation may not be overwritten by an import.
        Map<Long, List<DynamicObject>> accDetailMap = checkService.getAccDetailMapByAccResultId(existAccResultIdSet);
        // 4.校验重复数据
        DynamicObject accResultObj = null;
        DynamicObject dbAccResult = null;
        List<DynamicObject> tempList = null;
        String mapKey;
        String msg;
        for (Map.Entry<Integer, DynamicObject> entry : dataMap.entrySet()) {
            accResultObj = entry.getValue();
            mapKey = accResultObj.getLong("employee") + CONNECTOR + accResultObj.getLong("salaryfile") + CONNECTOR
                    + accResultObj.getLong("acc");
            tempList = tempAccMap.get(mapKey);
            // Duplicates inside the file reject every row of the group. For example, three rows
            // for one employee, file and accumulator each get the error with count 3, and none of
            // them is saved.
            if (tempList != null && tempList.size() > 1) {
                msg = String.format(Locale.ROOT,
                        ResManager.loadKDString("当前人员和累加器在文件中存在%s条重复的数据，请重新检查再导入数据。",
                                "AccResultImportNewPlugin_16", SWC_HSAS_FORMPLUGIN, new Object[0]),
                        tempList.size());
                processHandler.putRowError(entry.getKey(), msg);
                processHandler.incrByProgress(0, 1);
                continue;
            }
            tempList = accResultDbMap.get(mapKey);
            // No stored record for the triple, so the imported instance itself is completed and
            // queued for insert.
            if (tempList == null || tempList.size() == 0) { // 新增累加结果实例
                setAccResultObjValue(accResultObj);
                accResultSaveList.add(accResultObj);
                processHandler.incrByProgress(1, 0);
                continue;
            }
            // An import can target only one stored instance; two or more stored records for the
            // same triple make the overwrite ambiguous, so the row is rejected.
            if (tempList.size() > 1) {
                msg = ResManager.loadKDString("当前人员和累加器在系统中已存在多个相同实例的数据，请重新检查再导入数据。",
                        "AccResultImportNewPlugin_15", SWC_HSAS_FORMPLUGIN, new Object[0]);
                processHandler.putRowError(entry.getKey(), msg);
                processHandler.incrByProgress(0, 1);
                continue;
            }
            // 重新设置已经数据库累加结果值
            dbAccResult = tempList.get(0);
            // Stored records that already have calculated details are left untouched and the row
            // is rejected.
            if (accDetailMap.containsKey(dbAccResult.getLong("id"))) {
                msg = ResManager.loadKDString(
                        "当前累加实例中已存在通过薪资核算生成的累加明细结果。无法更新初始化数据，请重新检查后再导入数据。",
                        "AccResultImportNewPlugin_21", SWC_HSAS_FORMPLUGIN, new Object[0]);
                processHandler.putRowError(entry.getKey(), msg);
                processHandler.incrByProgress(0, 1);
                continue;
            }
            // Writes the new values onto the stored record and queues that record, not the
            // imported instance, so its id, instance number and dates are kept.
            reSetAccResultPropValue(accResultObj, dbAccResult);
            accResultUpdateList.add(dbAccResult);
            processHandler.incrByProgress(1, 0);
        }
    }

    /**
     * <li>人员和累加器在系统中已经有实例，只更新系统中的数据，重新赋值
     * 
     * @param accResultObj
     * @param dbAccResult
     */
    private void reSetAccResultPropValue(DynamicObject accResultObj, DynamicObject dbAccResult) {
        // Only the value, modifier, modify time and adjust flag change here; the stored start and
        // end dates are not taken from the import.
        dbAccResult.set("resultvalue", accResultObj.getBigDecimal("resultvalue"));
        dbAccResult.set("modifier", RequestContext.get().getCurrUserId());
        dbAccResult.set("modifytime", new Date());
        dbAccResult.set("isadjust", ISADJUST_YES);
        DynamicObjectCollection entryList = dbAccResult.getDynamicObjectCollection("adjustentry");
        // Any earlier adjustment entries are cleared, so after the update the record holds exactly
        // one entry, with seq 1 and the imported value as its amount.
        if (entryList.size() > 0) {
            entryList.clear();// 若存在，则先删除再新增
        }
        DynamicObject entryObj = entryList.addNew();
        entryObj.set("seq", DEFAULT_NUM);
        entryObj.set("adjustamount", accResultObj.getBigDecimal("resultvalue"));
        entryObj.set("adjustdescript", ResManager.loadKDString("初始化", "AccResultImportNewPlugin_17",
                SWC_HSAS_FORMPLUGIN, new Object[0]));
        entryObj.set("adjusttime", new Date());
        entryObj.set("adjustperson", RequestContext.get().getCurrUserId());
    }

    /**
     * <li>设置累加结果字段值
     * 
     * @param accResultObj
     */
    private void setAccResultObjValue(DynamicObject accResultObj) {
        // Fills the audit fields and marks the new record as adjusted, giving it instance number
        // 1.
        accResultObj.set("instancenum", DEFAULT_NUM);// 若导入,默认实例号为1
        accResultObj.set("creator", RequestContext.get().getCurrUserId());
        accResultObj.set("createtime", new Date());
        accResultObj.set("modifier", RequestContext.get().getCurrUserId());
        accResultObj.set("modifytime", new Date());
        accResultObj.set("isadjust", ISADJUST_YES);

        DynamicObjectCollection entryList = accResultObj.getDynamicObjectCollection("adjustentry");
        if (entryList == null) {
            entryList = new DynamicObjectCollection();
        }
        // Adds the single adjustment entry that records the imported value as the initial amount,
        // with seq 1 as in the overwrite path.
        DynamicObject entryObj = entryList.addNew();
        entryObj.set("adjustamount", accResultObj.getBigDecimal("resultvalue"));
        entryObj.set("adjustdescript", ResManager.loadKDString("初始化", "AccResultImportNewPlugin_17",
                SWC_HSAS_FORMPLUGIN, new Object[0]));
        entryObj.set("adjusttime", new Date());
        entryObj.set("adjustperson", RequestContext.get().getCurrUserId());
        entryObj.set("seq", DEFAULT_NUM);
    }

    /**
     * <li>查询系统中存在的累加结果数据，并封装为Map
     * 
     * @param accResultFilter
     * @param existAccResultIdSet
     */
    private Map<String, List<DynamicObject>> getExistAccResultMap(QFilter accResultFilter,
            Set<Long> existAccResultIdSet) {
        logger.info("getExistAccResultMap begin");
        // Returns the stored results grouped by the same employee/file/accumulator key as the
        // import rows, so checkRepeatData can look both up with one key string.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
        // The adjustment entry fields are loaded because reSetAccResultPropValue rewrites that
        // entry collection on records that are later sent to update.
        String fields = "id,employee.id,salaryfile.id,acc.id,startdate,enddate,resultvalue,instancenum,modifytime,modifier"
                + ",isadjust,adjustentry.adjustamount,adjustentry.adjustdescript,adjustentry.adjusttime,adjustentry.adjustperson"
                + ",adjustentry.seq";
        DynamicObject[] result = helper.query(fields, new QFilter[] { accResultFilter });
        String key;
        List<DynamicObject> tempList = null;
        Map<String, List<DynamicObject>> accResultMap = new HashMap<>(result.length);
        for (DynamicObject obj : result) {
            // Every id returned by the query is collected, including records whose key matches no
            // import row; they are used only for the calculated-detail lookup.
            existAccResultIdSet.add(obj.getLong("id"));
            key = obj.getLong("employee.id") + CONNECTOR + obj.getLong("salaryfile.id") + CONNECTOR
                    + obj.getLong("acc.id");
            tempList = accResultMap.get(key);
            if (tempList == null) {
                tempList = new ArrayList<>(10);
                accResultMap.put(key, tempList);
            }
            tempList.add(obj);
        }
        logger.info("getExistAccResultMap end");
        return accResultMap;
    }

    /**
     * <li>数据校验,校验累加器、薪资档案、人员、累计结果值格式字符串和精度、币种对应关系
     * 
     * @param dataRow
     * @param fileNumberSet
     * @param personIndexMap
     * @return Map<Integer, DynamicObject> 待保存的累加结果数据Map
     */
    private Map<Integer, DynamicObject> checkData(Map<Integer, Map<Integer, String>> dataRow,
            Set<String> fileNumberSet, Map<Long, Map<String, Long>> personIndexMap) {
        // Numbers from all rows are gathered first so that accumulators, employees, salary files
        // and currencies are each fetched once for the whole batch, not once per row.
        Map<Integer, DynamicObject> successRowMap = new HashMap<>(dataRow.size());
        Set<String> accNumberSet = new HashSet<>(dataRow.size());
        Set<String> empNumberSet = new HashSet<>(dataRow.size());
        Set<String> currencyNumberSet = new HashSet<>(dataRow.size());

        for (Map<Integer, String> tempMap : dataRow.values()) {
            accNumberSet.add(tempMap.get(ACCNUMBER_INDEX));
            empNumberSet.add(tempMap.get(EMPNUMBER_INDEX));
            currencyNumberSet.add(tempMap.get(CURRENCY_INDEX));
        }
        // 获取累加器对应数据
        AccResultPermService permService = new AccResultPermService();
        Map<String, DynamicObject> existAccDataMap = permService.getAccDataMap(accNumberSet);
        Set<Long> hasPermsAccIdSet = permService.getHasPermsAccDataSet(existAccDataMap);

        // 获取权限内的人员数据
        Set<Long> employeeIdSet = new HashSet<>(16);
        Map<String, List<DynamicObject>> personMap = permService.getEmployeeDataMap(empNumberSet, employeeIdSet);
        Set<Long> hasPermsEmployeeIdSet = permService.getHasPermsEmployeeDataSet(employeeIdSet);

        // 获取薪资档案对应数据
        Map<String, DynamicObject> fileMap = permService.getSalaryFileData(fileNumberSet);
        Set<Long> hasPermsSalaryFileIdSet = permService.getHasPermsSalaryFileDataSet(fileMap);

        // 获取币别对应的数据
        Map<String, DynamicObject> currencyMap = getCurrencyData(currencyNumberSet);

        // A fresh hsas_accresult instance is created for every row and filled field by field as
        // the checks pass. On failure the row is counted once, at the end.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_accresult");
        String msg = null;
        boolean isCheckPass = true;
        DynamicObject accResult = null;
        Map<Integer, String> row = null;
        DynamicObject accObj = null;
        for (Map.Entry<Integer, Map<Integer, String>> entry : dataRow.entrySet()) {
            row = entry.getValue();
            accResult = (DynamicObject) type.createInstance();
            isCheckPass = true;
            // A missing accumulator, one with period type "6", or one outside the user's
            // permissions ends the row at once, because the later checks depend on the
            // accumulator's settings.
            accObj = existAccDataMap.get(row.get(ACCNUMBER_INDEX));
            if (accObj == null) {
                msg = ResManager.loadKDString("未找到累加器，请重新检查后再导入数据。", "AccResultImportNewPlugin_5", SWC_HSAS_FORMPLUGIN,
                        new Object[0]);
                processHandler.putRowError(entry.getKey(), msg);
                processHandler.incrByProgress(0, 1);
                continue;
            }
            // 累加频度为薪资期间的累加器不允许进行导入初始化
            String periodType = accObj.getString("periodtype");
            if (SWCStringUtils.equals(periodType, "6")) {
                msg = ResManager.loadKDString("不允许对累加频度为“按薪资期间”的累加器进行添加/更新初始化数据。",
                        "AccResultImportNewPlugin_22", SWC_HSAS_FORMPLUGIN, new Object[0]);
                processHandler.putRowError(entry.getKey(), msg);
                processHandler.incrByProgress(0, 1);
                continue;
            }
            if (!hasPermsAccIdSet.contains(accObj.getLong("id"))) {
                msg = ResManager.loadKDString("该累加器不在用户权限内，请检查权限后再导入数据。", "AccResultImportNewPlugin_19",
                        SWC_HSAS_FORMPLUGIN, new Object[0]);
                processHandler.putRowError(entry.getKey(), msg);
                processHandler.incrByProgress(0, 1);
                continue;
            }
            // 校验累加器的数据
            if (!checkAccData(accObj, entry, processHandler, fileMap, accResult, hasPermsSalaryFileIdSet, personMap,
                    hasPermsEmployeeIdSet)) {
                isCheckPass = false;
            }
            accResult.set("acc", accObj.getLong("id"));
            long dataTypeId = accObj.getLong("datatype.id");
            DynamicObject currency = null;
            // Only accumulators with data type id 1020 carry a currency. A filled currency number
            // must exist among the enabled, audited currencies; an empty one falls back to
            // currency id 1.
            if (1020L == dataTypeId) {
                if (SWCStringUtils.isNotEmpty(row.get(CURRENCY_INDEX))) {
                    currency = currencyMap.get(row.get(CURRENCY_INDEX));
                    if (currency == null) {
                        msg = ResManager.loadKDString("不存在该币种，请重新检查后再导入数据。",
                                "AccResultImportNewPlugin_23", SWC_HSAS_FORMPLUGIN, new Object[0]);
                        processHandler.putRowError(entry.getKey(), msg);
                        processHandler.incrByProgress(0, 1);
                        continue;
                    } else {
                        accResult.set("currency", currency.getLong("id"));
                    }
                } else {
                    // 未填写币种时使用默认币别
                    accResult.set("currency", 1L);
                }
            }
            // The currency object is passed only when the row named one, so the id-1 fallback
            // leaves it null and dealResultValueScale rounds to 4 places.
            isCheckPass = checkResultValue(isCheckPass, accResult, row, accObj, entry, currency);
            if (isCheckPass) {
                successRowMap.put(entry.getKey(), accResult);
                // When two passing rows share a person index id, the later row's employee and
                // salary file replace the earlier entry in personIndexMap.
                putDataToPersonIndexMap(personIndexMap, accResult);
            } else {
                processHandler.incrByProgress(0, 1);
            }
        }
        return successRowMap;
    }

    /**
     * <li>校验累计结果值
     * 
     * @param isCheckPass
     * @param accResult
     * @param row
     * @param accObj
     * @param entry
     * @param currency
     * @return boolean 校验是否成功
     */
    private boolean checkResultValue(boolean isCheckPass, DynamicObject accResult, Map<Integer, String> row,
            DynamicObject accObj, Map.Entry<Integer, Map<Integer, String>> entry, DynamicObject currency) {
        BigDecimal resultValue = null;
        String msg;
        try {
            // Parsing comes first, so any text that is not a number goes to the catch. Any other
            // exception in the block, including from scaling, is reported with the same
            // numeric-format message.
            resultValue = new BigDecimal(row.get(RESULTVALUE_INDEX));
            // 保存累加结果值前处理,累加结果值超过13位或者小数点后超过10位则提示错误，并跳过本行数据导入
            String[] resultValueArr = row.get(RESULTVALUE_INDEX).split("\\.");
            if (resultValueArr.length == 2) {
                if (resultValueArr[0].length() > 13 || resultValueArr[1].length() > 10) {
                    msg = ResManager.loadKDString("输入的数字超过了小数点前13位或小数点后10位，请重新检查数据。",
                            "AccResultImportNewPlugin_12", SWC_HSAS_FORMPLUGIN, new Object[0]);
                    isCheckPass = false;
                    processHandler.putRowError(entry.getKey(), msg);
                } else {
                    resultValue = dealResultValueScale(accObj, currency, resultValue);
                    accResult.set("resultvalue", resultValue);
                }
            } else {
                // Without a dot the whole text must be at most 13 characters; this also covers
                // strings that split into more than two parts.
                if (row.get(RESULTVALUE_INDEX).length() > 13) {
                    msg = ResManager.loadKDString("输入的数字超过了小数点前13位或小数点后10位，请重新检查数据。",
                            "AccResultImportNewPlugin_12", SWC_HSAS_FORMPLUGIN, new Object[0]);
                    isCheckPass = false;
                    processHandler.putRowError(entry.getKey(), msg);
                } else {
                    // 累计结果值根据累加器精度处理小数位
                    resultValue = dealResultValueScale(accObj, currency, resultValue);
                    accResult.set("resultvalue", resultValue);
                }
            }

        } catch (Exception e) {
            logger.error("parse resultValue error ", e);
            msg = ResManager.loadKDString("请录入数值格式的“累加结果值”。", "AccResultImportNewPlugin_11", SWC_HSAS_FORMPLUGIN,
                    new Object[0]);
            isCheckPass = false;
            processHandler.putRowError(entry.getKey(), msg);
        }
        return isCheckPass;
    }

    /**
     * <li>将数据添加至personIndexMap中
     * 
     * @param personIndexMap
     * @param accResult
     */
    private void putDataToPersonIndexMap(Map<Long, Map<String, Long>> personIndexMap, DynamicObject accResult) {
        // Stores the employee and salary file ids under the row's person index id, the form the
        // mutex utilities read.
        Map<String, Long> personMap = new HashMap<>(2);
        personMap.put("employee", accResult.getLong("employee"));
        personMap.put("salaryfile", accResult.getLong("salaryfile"));
        personIndexMap.put(accResult.getLong("personindexid"), personMap);
    }

    /**
     * <li>根据累加器、币种设置累计结果值小数位精度
     * 
     * @param accObj
     * @param currency
     * @param resultValue
     * @return BigDecimal 处理后的累计结果值
     */
    private BigDecimal dealResultValueScale(DynamicObject accObj, DynamicObject currency, BigDecimal resultValue) {
        // Currency-type accumulators (data type 1020) take the currency's amount precision, or 4
        // places if no currency object is passed, always rounding half up. For example, 12.34567
        // without a currency becomes 12.3457.
        if (1020L == accObj.getLong("datatype.id")) {
            if (currency == null) {
                // 未指定币种时小数精度取值4,且使用四舍五入
                resultValue = resultValue.setScale(4, RoundingMode.HALF_UP);
            } else {
                // 资金类型-币种，使用币种的小数精度
                resultValue = resultValue.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
            }
        } else {
            // Other accumulators use their own precision scale and the rounding mode mapped from
            // their rounding setting.
            resultValue = resultValue.setScale(accObj.getInt("dataprecision.scale"),
                    ItemDataUtils.getRoundingMode(accObj.getLong("dataround.id")));
        }
        return resultValue;
    }

    /**
     * <li>校验累加器数据
     * 
     * @param accObj
     * @param entry
     * @param processHandler
     * @param fileMap
     * @param accResult
     * @param hasPermsSalaryFileIdSet
     * @param personMap
     * @param hasPermsEmployeeIdSet
     * @return boolean 校验是否通过
     */
    private boolean checkAccData(DynamicObject accObj, Map.Entry<Integer, Map<Integer, String>> entry,
            ProgressHandler processHandler, Map<String, DynamicObject> fileMap, DynamicObject accResult,
            Set<Long> hasPermsSalaryFileIdSet, Map<String, List<DynamicObject>> personMap,
            Set<Long> hasPermsEmployeeIdSet) {
        // The row fails if the accumulator has sub-dimension entries, if the person or salary file
        // is missing or outside permissions, or if the start date does not fit. Checks keep
        // running after a failure so that all messages are reported.
        DynamicObjectCollection accEntry = accObj.getDynamicObjectCollection("accdimitementry");
        boolean isCheckPass = true;
        String msg;
        Map<Integer, String> row = entry.getValue();
        // 不支持多子维度
        if (accEntry != null && accEntry.size() > 0) {
            msg = ResManager.loadKDString("无法新增带有累加子维度的累加结果实例，请重新检查后再导入数据。",
                    "AccResultImportNewPlugin_7", SWC_HSAS_FORMPLUGIN, new Object[0]);
            isCheckPass = false;
            processHandler.putRowError(entry.getKey(), msg);
        }
        Map<Long, DynamicObject> employeeMap = null;
        DynamicObject person = null;
        List<DynamicObject> tempPersonList = personMap.get(row.get(EMPNUMBER_INDEX));
        if (tempPersonList == null) {
            msg = ResManager.loadKDString("未找到该计薪人员，请重新检查后再导入数据。", "AccResultImportNewPlugin_4",
                    SWC_HSAS_FORMPLUGIN, new Object[0]);
            isCheckPass = false;
            processHandler.putRowError(entry.getKey(), msg);
            // An empty map keeps the later salary-file match from failing with a null map; with no
            // person found, the match then reports a mismatch as well.
            employeeMap = new HashMap<>(0);
        } else {
            // Indexes the matching employees by id, so a salary file can be matched to its own
            // employee below.
            employeeMap = tempPersonList.stream().collect(Collectors.toMap(obj -> {
                return obj.getLong("id");
            } , obj -> obj));
            // 目前以符合条件的计薪人员的第一个任职组织关系为准
            person = tempPersonList.get(0);
        }
        String accDimension = accObj.getString("accdimension");
        // With accumulator dimension "2", the salary file decides the person: the person becomes
        // the employee the file belongs to, replacing the first-match default. Only in this branch
        // is salaryfile set on the result.
        if ("2".equals(accDimension)) {
            if (SWCStringUtils.isEmpty(row.get(FILENUMBER_INDEX))) {
                msg = ResManager.loadKDString("累加器维度为薪资档案时，请填写“薪资档案编号”。", "AccResultImportNewPlugin_8",
                        SWC_HSAS_FORMPLUGIN, new Object[0]);
                isCheckPass = false;
                processHandler.putRowError(entry.getKey(), msg);
            } else {
                DynamicObject file = fileMap.get(row.get(FILENUMBER_INDEX));
                if (file == null) {
                    msg = ResManager.loadKDString("薪资档案不存在，请重新检查后再导入数据。", "AccResultImportNewPlugin_6",
                            SWC_HSAS_FORMPLUGIN, new Object[0]);
                    isCheckPass = false;
                    processHandler.putRowError(entry.getKey(), msg);
                } else if (!hasPermsSalaryFileIdSet.contains(file.getLong("id"))) {
                    msg = ResManager.loadKDString("该薪资档案不在用户权限内，请检查权限后再导入数据。", "AccResultImportNewPlugin_20",
                            SWC_HSAS_FORMPLUGIN, new Object[0]);
                    isCheckPass = false;
                    processHandler.putRowError(entry.getKey(), msg);
                } else {
                    person = employeeMap.get(file.getLong("employee.id"));
                    if (person == null) {
                        msg = ResManager.loadKDString("计薪人员与薪资档案不匹配，请调整。", "AccResultImportNewPlugin_14",
                                SWC_HSAS_FORMPLUGIN, new Object[0]);
                        isCheckPass = false;
                        processHandler.putRowError(entry.getKey(), msg);
                    }
                    // The file id is set even when the employee does not match, but the row has
                    // already failed in that case.
                    accResult.set("salaryfile", file.getLong("id"));
                }
            }
        }
        // 设置任职组织关系id、计薪人员id
        if (person != null) {
            // Employee and person index id are set only for permitted persons; these ids feed the
            // duplicate key and the mutex check.
            if (hasPermsEmployeeIdSet.contains(person.getLong("id"))) {
                accResult.set("employee", person.getLong("id"));
                accResult.set("personindexid", person.getLong("person.personindexid"));
            } else {
                msg = ResManager.loadKDString("该计薪人员不在用户权限内，请检查权限后再导入数据。", "AccResultImportNewPlugin_18",
                        SWC_HSAS_FORMPLUGIN, new Object[0]);
                isCheckPass = false;
                processHandler.putRowError(entry.getKey(), msg);
            }
        }
        isCheckPass = checkStartDate(accObj, entry, processHandler, accResult, isCheckPass);
        return isCheckPass;
    }

    /**
     * <li>校验累加开始日期
     * 
     * @param accObj
     * @param entry
     * @param processHandler
     * @param accResult
     * @param isCheckPass
     * @return boolean 校验是否通过
     */
    private boolean checkStartDate(DynamicObject accObj, Map.Entry<Integer, Map<Integer, String>> entry,
            ProgressHandler processHandler, DynamicObject accResult, boolean isCheckPass) {
        String startDateStr = entry.getValue().get(STARTDATE_INDEX);
        String msg;
        Date startDate = null;
        try {
            // The cell must be in yyyy-MM-dd form. A parse failure returns at once, because every
            // branch below needs the parsed date.
            startDate = SWCDateTimeUtils.parseDate(startDateStr, "yyyy-MM-dd");
        } catch (ParseException e) {
            logger.error("parse startDate error ", e);
            msg = ResManager.loadKDString("请录入日期格式的“累加开始日期”。", "AccResultImportNewPlugin_9", SWC_HSAS_FORMPLUGIN,
                    new Object[0]);
            isCheckPass = false;
            processHandler.putRowError(entry.getKey(), msg);
            return isCheckPass;
        }
        String periodType = accObj.getString("periodtype");
        int startDay = accObj.getInt("startday");
        Calendar tempCal = Calendar.getInstance();
        tempCal.setTime(startDate);
        tempCal.set(Calendar.HOUR, 0);
        tempCal.set(Calendar.MINUTE, 0);
        tempCal.set(Calendar.SECOND, 0);
        // For period type "4", the date must equal the accumulator's own start date unless its
        // start date type is "2", in which case any date is accepted and used.
        if ("4".equals(periodType)) {
            // 不根据累加开始日期计算,要与累加器开始日期一致
            if (!"2".equals(accObj.getString("startdatetype"))) {
                Date accStartDate = accObj.getDate("startdate");
                if (!SWCStringUtils.equals(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"),
                        SWCDateTimeUtils.format(accStartDate, "yyyy-MM-dd"))) {
                    msg = ResManager.loadKDString("“累加开始日期”请与累加器的“开始月/开始日/开始日期”保持一致。",
                            "AccResultImportNewPlugin_10", SWC_HSAS_FORMPLUGIN, new Object[0]);
                    isCheckPass = false;
                    processHandler.putRowError(entry.getKey(), msg);
                } else {
                    // 累加开始日期为累加器持续期间的起始日期
                    accResult.set("startdate", tempCal.getTime());
                    accResult.set("enddate", getEndDateValue(startDate, periodType));
                }
            } else {
                accResult.set("startdate", tempCal.getTime());
                accResult.set("enddate", getEndDateValue(tempCal.getTime(), periodType));
            }
        } else if (!"1".equals(periodType) && !"5".equals(periodType) && !"2".equals(periodType)) {
            tempCal.setTime(startDate);
            if (tempCal.get(Calendar.DAY_OF_MONTH) != startDay) {
                msg = ResManager.loadKDString("“累加开始日期”请与累加器的“开始月/开始日/开始日期”保持一致。",
                        "AccResultImportNewPlugin_10", SWC_HSAS_FORMPLUGIN, new Object[0]);
                isCheckPass = false;
                processHandler.putRowError(entry.getKey(), msg);
            } else {
                // 累加开始日期为累加器持续期间的起始日期
                accResult.set("startdate", tempCal.getTime());
                accResult.set("enddate", getEndDateValue(tempCal.getTime(), periodType));
            }
        } else {
            // 累加频度为年、半年或季度的累加器，累加开始日期要与累加器的开始月和开始日一致
            tempCal.setTime(startDate);
            // Calendar months count from 0, so a start month of "4" is compared with month field
            // 3, and the day must also equal startday.
            int startMonth = Integer.parseInt(accObj.getString("startmonth")) - 1;// 日历的月份比实际的月份小1
            if (tempCal.get(Calendar.MONTH) != startMonth || tempCal.get(Calendar.DAY_OF_MONTH) != startDay) {
                msg = ResManager.loadKDString("“累加开始日期”请与累加器的“开始月/开始日/开始日期”保持一致。",
                        "AccResultImportNewPlugin_10", SWC_HSAS_FORMPLUGIN, new Object[0]);
                isCheckPass = false;
                processHandler.putRowError(entry.getKey(), msg);
            } else {
                // 累加开始日期为累加器持续期间的起始日期
                accResult.set("startdate", tempCal.getTime());
                accResult.set("enddate", getEndDateValue(tempCal.getTime(), periodType));
            }
        }
        return isCheckPass;
    }

    /**
     * <li>根据累加开始日期和累加频度计算累加结束日期
     * 
     * @param startDate
     * @param periodType
     * @return Date 累加结束日期
     */
    private Date getEndDateValue(Date startDate, String periodType) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        // Each periodic type adds its length (a year for "1", six months for "5", three for "2",
        // one for "3"), steps back one day and sets 23:59:59. A start on the 1st with type "3"
        // therefore ends at 23:59:59 on the last day of that month.
        if ("1".equals(periodType)) {
            startCal.add(Calendar.YEAR, 1);
            startCal.add(Calendar.DAY_OF_YEAR, -1);
            startCal.set(Calendar.HOUR_OF_DAY, 23);
            startCal.set(Calendar.MINUTE, 59);
            startCal.set(Calendar.SECOND, 59);
        } else if ("5".equals(periodType)) {
            startCal.add(Calendar.MONTH, 6);
            startCal.add(Calendar.DAY_OF_YEAR, -1);
            startCal.set(Calendar.HOUR_OF_DAY, 23);
            startCal.set(Calendar.MINUTE, 59);
            startCal.set(Calendar.SECOND, 59);
        } else if ("2".equals(periodType)) {
            startCal.add(Calendar.MONTH, 3);
            startCal.add(Calendar.DAY_OF_YEAR, -1);
            startCal.set(Calendar.HOUR_OF_DAY, 23);
            startCal.set(Calendar.MINUTE, 59);
            startCal.set(Calendar.SECOND, 59);
        } else if ("3".equals(periodType)) {
            startCal.add(Calendar.MONTH, 1);
            startCal.add(Calendar.DAY_OF_YEAR, -1);
            startCal.set(Calendar.HOUR_OF_DAY, 23);
            startCal.set(Calendar.MINUTE, 59);
            startCal.set(Calendar.SECOND, 59);
        } else {
            // Any other type, including "4", gets the fixed far-future end set here instead of a
            // period end.
            startCal.set(2199, 11, 31, 23, 59, 59);
        }
        return startCal.getTime();
    }

    /**
     * <li>获取公司币别的币种设置数据,取启用的、已审核状态的币别
     * 
     * @param currencyNumberSet
     * @return Map<String, DynamicObject> 币别Map
     */
    private Map<String, DynamicObject> getCurrencyData(Set<String> currencyNumberSet) {
        // Only enabled currencies in status "C" are returned, keyed by number; if two share a
        // number, the first one read is kept.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bd_currency");
        String fields = "id,number,amtprecision";
        QFilter filter = new QFilter("number", "in", currencyNumberSet);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[] { filter });
        return result.stream().collect(Collectors.toMap(obj -> {
            return obj.getString("number");
        } , obj -> obj, (key1, key2) -> key1));
    }

    /**
     * <li>检查必填字段数据是否为空，并获取薪资档案编号集合
     * 
     * @param dataRow
     * @param fileNumberSet
     * @return Map<Integer, Map<Integer, String>> 检查通过的数据行
     */
    private Map<Integer, Map<Integer, String>> checkNullData(List<Map<Integer, String>> dataRow,
            Set<String> fileNumberSet) {
        Map<Integer, Map<Integer, String>> successRowMap = new HashMap<>(16);
        Map<Integer, String> row = null;
        String msg;
        boolean isCheckPass = true;
        int size = dataRow.size();
        int excelRow;
        // Rows are re-keyed by their Excel row number from the import context, and every later
        // stage reports errors with this number.
        for (int index = 0; index < size; index++) {
            row = dataRow.get(index);
            excelRow = Integer.parseInt(row.get(EntryImportContext.EXCEL_ROW_NUMBER));
            isCheckPass = true;
            // All four required columns are checked without stopping, so a row can report up to
            // four messages and still counts as one failure.
            if (SWCStringUtils.isEmpty(row.get(EMPNUMBER_INDEX))) {
                msg = ResManager.loadKDString("工号必填，请重新检查后再导入数据。", "AccResultImportNewPlugin_0",
                        SWC_HSAS_FORMPLUGIN, new Object[0]);
                isCheckPass = false;
                processHandler.putRowError(excelRow, msg);
            }
            if (SWCStringUtils.isEmpty(row.get(ACCNUMBER_INDEX))) {
                msg = ResManager.loadKDString("请填写“累加器编码”。", "AccResultImportNewPlugin_1", SWC_HSAS_FORMPLUGIN,
                        new Object[0]);
                isCheckPass = false;
                processHandler.putRowError(excelRow, msg);
            }
            if (SWCStringUtils.isEmpty(row.get(STARTDATE_INDEX))) {
                msg = ResManager.loadKDString("请填写“累加开始日期”。", "AccResultImportNewPlugin_2", SWC_HSAS_FORMPLUGIN,
                        new Object[0]);
                isCheckPass = false;
                processHandler.putRowError(excelRow, msg);
            }
            if (SWCStringUtils.isEmpty(row.get(RESULTVALUE_INDEX))) {
                msg = ResManager.loadKDString("请填写“累加结果值”。", "AccResultImportNewPlugin_3", SWC_HSAS_FORMPLUGIN,
                        new Object[0]);
                isCheckPass = false;
                processHandler.putRowError(excelRow, msg);
            }
            if (isCheckPass) {
                successRowMap.put(excelRow, row);
                // The salary file number is optional at this point and is collected only from
                // passing rows; checkAccData later requires it for accumulators with dimension
                // "2".
                if (SWCStringUtils.isNotEmpty(row.get(FILENUMBER_INDEX))) {
                    fileNumberSet.add(row.get(FILENUMBER_INDEX));
                }
            } else {
                processHandler.incrByProgress(0, 1);
            }
        }
        return successRowMap;
    }
}

/*
 * Prepares imported business-data rows before they are saved. For the non-recurring form, it first
 * looks up the current version of each row's salary file. It writes that file's org, payroll
 * region, payroll group, admin org and employee group ids into the row. It then loads the storage
 * type of each referenced business item. Rows whose item stores a number but which still carry a
 * currency are dropped, and an error is logged against the row's start index. Both lookups are
 * single batched "in" queries built from the numbers in the rows.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务数据导入插件
 *
 */
public class BizDataImportPlugin extends BatchImportPlugin {
    /**
     * Builds a new list on each call holding three control keys: the two radio fields and the
     * key-field selector.
     */
    public List<String> getDefaultLockUIs() {
        List<String> lockKeys = new ArrayList<>();
        lockKeys.add("radiofield1");
        lockKeys.add("radiofield2");
        lockKeys.add("keyfields");
        return lockKeys;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billData, ImportLogger logger) {
        // The superclass step runs first, so the salary-file fill and the currency check below see
        // the rows as it leaves them.
        super.beforeSave(billData, logger);

        String billFormId = this.getBillFormId();
        /*
         * 非周期性业务数据导入需要根据薪资档案补充冗余信息
         */
        if (SWCStringUtils.equals(billFormId, "hsas_nonrecurbizdata")) {
            // The fill runs before the currency check, so a row removed later may already have
            // been filled. The check reads none of the fields written here.
            salaryFileRedundanceBuild(billData);
        }

        // 业务项目数据类型为数值时，币种字段禁止录入
        List<String> bizItemNumList = new ArrayList<>(billData.size());
        // Collects item numbers for one query. Rows without data, without a bizitem object or with
        // an empty number are skipped here and skipped again in the second pass. Duplicate numbers
        // stay in the list.
        for (ImportBillData importBillData : billData) {
            JSONObject billDataObj = importBillData.getData();
            if (billDataObj == null) {
                continue;
            }

            JSONObject bizItemObj = billDataObj.getJSONObject("bizitem");
            if (bizItemObj == null) {
                continue;
            }
            String bizDataNumber = bizItemObj.getString("number");
            if (SWCStringUtils.isNotEmpty(bizDataNumber)) {
                bizItemNumList.add(bizDataNumber);
            }
        }

        Object[] bizItemNumbers = bizItemNumList.toArray();
        if (bizItemNumbers == null || bizItemNumbers.length == 0) {
            // With no item numbers, no row can break the currency rule, so the query is skipped.
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter filter = new QFilter("number", "in", bizItemNumbers);
        DynamicObject[] bizItemArray =
            helper.query("id,number,datatype.storagetype", new QFilter[] {filter});
        if (bizItemArray != null && bizItemArray.length != 0) {
            // Maps item number to storage type. If the query returns two items with the same
            // number, the last one wins.
            Map<String, String> dataTypeMap = new HashMap<>(bizItemArray.length);
            for (DynamicObject bizItemObj : bizItemArray) {
                String number = bizItemObj.getString("number");
                DynamicObject dataTypeObj = bizItemObj.getDynamicObject("datatype");
                String storagetype = dataTypeObj.getString("storagetype");
                dataTypeMap.put(number, storagetype);
            }
            // An explicit iterator is used because rows are removed while the list is being
            // walked. Removing inside a for-each loop would throw ConcurrentModificationException.
            Iterator<ImportBillData> it = billData.iterator();
            while (it.hasNext()) {
                ImportBillData importData = it.next();
                if (importData.isEmpty()) {
                    continue;
                }
                JSONObject bizItemObj = importData.getData().getJSONObject("bizitem");
                if (bizItemObj == null) {
                    continue;
                }
                String bizItemNum = bizItemObj.getString("number");
                if (SWCStringUtils.isEmpty(bizItemNum)) {
                    continue;
                }
                String storagetype = dataTypeMap.get(bizItemNum);
                // Only items whose storage type is exactly "num" are checked. Numbers the query
                // did not return have no entry in the map and pass through untouched.
                if (SWCStringUtils.isEmpty(storagetype)
                    || !SWCStringUtils.equals(storagetype, "num")) {
                    continue;
                }
                JSONObject currencyObj = importData.getData().getJSONObject("currency");
                if (currencyObj == null) {
                    continue;
                }
                String currencyNumber =
                    importData.getData().getJSONObject("currency").getString("number");
                String currencyName =
                    importData.getData().getJSONObject("currency").getString("name");
                // A row is kept only when both the currency number and the currency name are
                // empty; either one being set is enough to reject it. For example, currency
                // {number:"CNY"} on a "num" item removes the row.
                if (!SWCStringUtils.isNotEmpty(currencyNumber)
                    && !SWCStringUtils.isNotEmpty(currencyName)) {
                    continue;
                }
                // The row is taken out of the list passed in, and the message is recorded under
                // its start index so the failing source row can be identified.
                it.remove();
                log(importData.getStartIndex(),
                    ResManager.loadKDString("数值类型的业务项目币种必须为空", "BizDataImportPlugin_2",
                        "swc-hsas-formplugin", new Object[0]),
                    logger);

            }

        }

    }

    /**
     * 根据薪资档案编号补充冗余信息
     *
     */
    private void salaryFileRedundanceBuild(List<ImportBillData> billData) {
        // Rows with no data or no salaryfile object are left out. A salaryfile object without a
        // number adds a null entry to the array.
        Object[] salaryFileNumbers = billData.stream()
            .filter(bill -> bill.getData() != null)
            .map(bill -> bill.getData().getJSONObject("salaryfile"))
            .filter(Objects::nonNull)
            .map(salaryFileObj -> salaryFileObj.getString("number"))
            .toArray();
        String field = "number,org.id,payrollregion.id,payrollgroup.id,adminorg.id,empgroup.id";

        QFilter filter = new QFilter("number", "in", salaryFileNumbers);
        // Only current-version salary files are read. If several of them share a number, the later
        // one's ids overwrite the earlier ones in the cache below.
        filter.and("iscurrentversion", "=", "1");

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");

        DynamicObject[] queryDatas = helper.query(field, new QFilter[] {filter});
        // When no salary file matches, no row is changed.
        if (queryDatas == null || queryDatas.length == 0) {
            return;
        }

        // 缓存要使用的数据
        Map<String, Map<String, Long>> cacheDataMap = new HashMap<>(queryDatas.length);
        for (DynamicObject dataObj : queryDatas) {
            String number = dataObj.getString("number");
            // A repeated number reuses its existing map, so its five ids are simply replaced.
            Map<String, Long> redundanceMap = cacheDataMap.get(number);
            if (redundanceMap == null || redundanceMap.size() == 0) {
                redundanceMap = new HashMap<>(4);
            }

            redundanceMap.put("org", dataObj.getLong("org.id"));
            redundanceMap.put("payrollregion", dataObj.getLong("payrollregion.id"));
            redundanceMap.put("payrollgroup", dataObj.getLong("payrollgroup.id"));
            redundanceMap.put("adminorg", dataObj.getLong("adminorg.id"));
            redundanceMap.put("empgroup", dataObj.getLong("empgroup.id"));

            cacheDataMap.put(number, redundanceMap);
        }

        // 遍历导入数据，进行赋值
        for (ImportBillData importBillData : billData) {
            JSONObject billDataObj = importBillData.getData();
            if (billDataObj == null) {
                continue;
            }
            JSONObject salaryFileObj = billDataObj.getJSONObject("salaryfile");
            if (salaryFileObj == null || salaryFileObj.size() == 0) {
                continue;
            }

            String salaryFilenumber = salaryFileObj.getString("number");
            // Rows whose salary-file number matched no current version keep their original fields.
            Map<String, Long> otherMap = cacheDataMap.get(salaryFilenumber);
            if (otherMap == null || otherMap.size() == 0) {
                continue;
            }

            // 按导入基础资料的格式包装字段值
            Long orgId = otherMap.get("org");
            // A zero or missing id is treated as absent, so the row keeps whatever it already had
            // for that field instead of being overwritten.
            if (orgId != null && orgId != 0) {
                // The field is replaced by a new object holding the id and an importprop of
                // "number". Any number or name the user entered for that field is discarded.
                JSONObject orgObj = new JSONObject();
                orgObj.put("importprop", "number");
                orgObj.put("id", orgId);
                billDataObj.put("org", orgObj);
            }

            Long regionId = otherMap.get("payrollregion");
            // Same rule as for org: a zero or missing region id leaves the row's value in place.
            if (regionId != null && regionId != 0) {
                JSONObject regionObj = new JSONObject();
                regionObj.put("importprop", "number");
                regionObj.put("id", regionId);
                billDataObj.put("payrollregion", regionObj);
            }

            Long groupId = otherMap.get("payrollgroup");
            if (groupId != null && groupId != 0) {
                JSONObject groupObj = new JSONObject();
                groupObj.put("importprop", "number");
                groupObj.put("id", groupId);
                billDataObj.put("payrollgroup", groupObj);
            }

            Long adminOrgId = otherMap.get("adminorg");
            if (adminOrgId != null && adminOrgId != 0) {
                JSONObject adminOrgObj = new JSONObject();
                adminOrgObj.put("importprop", "number");
                adminOrgObj.put("id", adminOrgId);
                billDataObj.put("adminorg", adminOrgObj);
            }

            Long empId = otherMap.get("empgroup");
            if (empId != null && empId != 0) {
                JSONObject empObj = new JSONObject();
                empObj.put("importprop", "number");
                empObj.put("id", empId);
                billDataObj.put("empgroup", empObj);
            }
        }

    }

    /**
     * If the row already has log entries, the message is appended to that list and the cache is
     * written back to the logger. Otherwise a new entry is opened for the row and fail() is called
     * on it. Callers pass the row's start index as the row index.
     */
    private void log(int rowIndex, String errorMsg, ImportLogger logger) {
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
        if (logCache.get(rowIndex) != null) {
            logCache.get(rowIndex).add(new ImportLogger.ImportLog(errorMsg));
            logger.setLogCache(logCache);
        } else {
            logger.log(rowIndex, errorMsg).fail();
        }
    }
}

/*
 * Imports spreadsheet rows of adjustment values for accumulator results, validates them in stages
 * and writes the adjusted results in their own transaction. dataImport runs checkImportData, which
 * passes surviving rows through four stages: required-field and type checks, existence and
 * permission checks against cached employee, salary file and accumulator data, a mutex check that
 * also locks persons, and a match against stored results with a decimal-precision check. Every
 * rejected row gets an error and one failure tick on the progress handler, and stops at the stage
 * that rejected it. A QFilter built during the existence stage selects the stored results for the
 * final match. Person ids added to the mutex table are released in dataImport's finally block,
 * whether the import succeeds or fails.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.accumulator.AccCalMutexUtils;
import kd.swc.hsas.business.accumulator.AccResultPermService;
import kd.swc.hsas.business.accumulator.accresultdetail.AccResultDetailHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.EntryImportContext;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

/**
 * 累加结果导入调整值插件
 *
 */
public class AccResultImportAdjustDataPlugin {
    
    private static Log log = LogFactory.getLog(AccResultImportAdjustDataPlugin.class);
    
    /**
     * Spreadsheet column positions. The dimension columns (10 to 14), adjustment value (15) and
     * reason (16) are used as plain literals further down.
     */
    private static final int EMPNUMBER_INDEX = 0;
    
    /**
     * Joins the fields of the composite key that matches a spreadsheet row to a stored accumulator
     * result. Both getAccResultMap and checkDBExistAndCurrencyPrecission must build the key in the
     * same field order.
     */
    private static final String CONNECTOR = "@;@";

    private static final int SALARYFILENUMBER_INDEX =1;
    
    private static final int ACCNUMBER_INDEX=3;
    
    private static final int INSTANCE_INDEX=5;
    
    /**
     * 进度条handler
     */
    private ProgressHandler processHandler;
    
    /**
     * 存放累加器基础数据的缓存
     */
    private Map<String, DynamicObject> accInfoDataMap;
    
    /**
     *  薪资档案
     */
    private Map<String, DynamicObject> salaryFileMap;

    /**
     * 存放人员基础数据缓存
     */
    private Map<String, List<DynamicObject>> employeeInfoMap;
    
    
    /**
     * Person index ids this import added to the mutex table under tag "3". dataImport's finally
     * block releases them.
     */
    private  Set<Long> personIndexIdSet;
    
    /**
     * The caches and the lock set are never cleared, so they keep their contents across calls on
     * the same instance.
     */
    public AccResultImportAdjustDataPlugin(ProgressHandler processHandler) {
    	super();
    	this.processHandler = processHandler;
    	accInfoDataMap = new HashMap<String, DynamicObject>(16);
    	salaryFileMap = new HashMap<String, DynamicObject>(16);
    	employeeInfoMap = new HashMap<String, List<DynamicObject>>(16);
    	personIndexIdSet = new HashSet<Long>(16);
    }
    
    /**
     * 数据导入
     * @param dataRow
     */
    public void dataImport(List<Map<Integer, String>> dataRow) {
        // Rows that fail validation are only reported. They do not abort the import, and valid
        // rows are still written.
        log.info("AccResultImportAdjustDataPlugin.dataImport start");
        List<DynamicObject> dataList = new ArrayList<DynamicObject>(10);
        try {
            checkImportData(dataRow, dataList);
            batchWriteImportData(dataList);
        } catch (Exception ex) {
            log.error("dataImport error.", ex);
            // Any failure, including the KDBizException from batchWriteImportData, is wrapped in a
            // new KDBizException with an empty error code and the original message.
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
           // The set is empty when every row failed before the mutex stage. In that case nothing
           // was locked and nothing is released.
           if (personIndexIdSet.size() > 0) {
                AccCalMutexUtils.releaseSalaryCalMutexData(personIndexIdSet, "3");
            }
        }
        log.info("AccResultImportAdjustDataPlugin.dataImport end");
    }
    
    /**
     * 校验导入数据
     * @param dataRow
     * @param dataList
     */
    private void checkImportData(List<Map<Integer, String>> dataRow, List<DynamicObject> dataList) {
        
        //第一步校验数据是否为空，以及类型是否一致,返回满足校验的数据
        List<Map<Integer, String>> successRowList = nullDataAndDataTypeCheck(dataRow);
        // Each early return leaves dataList empty, so batchWriteImportData returns without opening
        // a transaction.
        if (successRowList.size() == 0) {
            log.info("all data nullDataAndDataTypeCheck no pass");
            return;
        }

        //第二步校验是否存在,组织满足存在校验的数据
        Map<Long, Map<String,Long>> personIndexMap=new HashMap<Long, Map<String,Long>>(16);
        // Always-true base filter. checkDataExist narrows it with and() calls on this same object,
        // and checkDBExistAndCurrencyPrecission then uses it to load candidate results.
        QFilter accResultFilter = new QFilter("1", "=", 1);
        successRowList = checkDataExist(successRowList, personIndexMap,accResultFilter);
        if (successRowList.size() == 0) {
            log.info("all data checkDataExistAndReletion no pass");
            return;
        }
        
        //第三步校验人员是否在计算或者调整呈批中
        successRowList =checkPersonIsCalingOrAdjust(successRowList, personIndexMap);
        if (successRowList.size() == 0) {
            log.info("all data checkPersonIsCalingOrAdjust no pass");
            return;
        }

        //处理数据导入
        checkDBExistAndCurrencyPrecission(successRowList, dataList, accResultFilter);
    }
    
    /**
     * 校验人员是否在计算或者调整呈批中
     * @param dataRowList
     * @param personIndexMap
     * @return
     */
    private List<Map<Integer, String>> checkPersonIsCalingOrAdjust(List<Map<Integer, String>> dataRowList,
            Map<Long, Map<String,Long>> personIndexMap) {
        // Returns either the input list unchanged or the rows whose person has no mutex error.
        List<Map<Integer, String>> successRowList = new ArrayList<Map<Integer, String>>(dataRowList.size());
       
        // Filled by AccCalMutexUtils with a message per person index id that is already being
        // calculated or is in an adjustment approval.
        Map<Long,String> errorDataMap=new HashMap<Long,String>(personIndexMap.size());
        //1、检查是否在互斥表里
        AccCalMutexUtils.checkPersonHrIsCalingAndAddMutexData(personIndexMap,errorDataMap);
        
        //2、加入互斥表
        personIndexIdSet.addAll(AccCalMutexUtils.addSalaryCalMutexData(personIndexMap, errorDataMap,"3"));
        
        // 在计算或者调整呈批中：错误提示
        if(errorDataMap.size()==0){
            // With no conflicts, the same list object is returned unfiltered.
            return dataRowList;
        }

        //循环判断
        List<DynamicObject> tempList = null;
        for(Map<Integer, String> tempMap : dataRowList){            
            String empNumber = tempMap.get(EMPNUMBER_INDEX);
            // checkDataExist passes only rows whose employee number found a non-empty list, so
            // surviving rows never take this continue.
            tempList = employeeInfoMap.get(empNumber);
            if(SWCListUtils.isEmpty(tempList)){
                continue;
            }
            Integer excelRow = Integer.valueOf(tempMap.get(EntryImportContext.EXCEL_ROW_NUMBER));
            DynamicObject employee =tempList.get(0);
            // Uses the first employee of the list, as checkDataExist does. That makes the lookup
            // key the same person index id stored in personIndexMap.
            String msg = errorDataMap.get(employee.getLong("person.personindexid"));
            if(SWCStringUtils.isNotEmpty(msg)){
                processHandler.putRowError(excelRow, msg);
                //进度+1
                processHandler.incrByProgress(0, 1); 
                continue;
            }else{
                successRowList.add(tempMap);

            }
        }
        return successRowList;
    }

    /**
     * 校验所有数据是否为空以及数据类型
     * @param dataRowList
     * @return
     */
    private List<Map<Integer, String>> nullDataAndDataTypeCheck(List<Map<Integer, String>> dataRowList) {
        
        // All five checks run on every row, so one row can collect several messages. The failure
        // tick is still counted once per row.
        List<Map<Integer, String>> successRowList = new ArrayList<Map<Integer, String>>(dataRowList.size());
        Map<Integer, String> dataMap = null;
        
        int size = dataRowList.size();
        boolean isCheckPass = true;
        for (int i = 0; i < size; i ++) {
            isCheckPass = true;
            dataMap = dataRowList.get(i);
            // The row number comes from the cell stored under EntryImportContext.EXCEL_ROW_NUMBER,
            // and is used to attach messages to the right sheet row.
            Integer excelRow = Integer.valueOf(dataMap.get(EntryImportContext.EXCEL_ROW_NUMBER));
            
            //校验工号为空
            String employeePersonNumber = dataMap.get(EMPNUMBER_INDEX);
            if (SWCStringUtils.isEmpty(employeePersonNumber)) {
                String msg = ResManager.loadKDString("必填字段“工号”未填写，请重新检查再导入数据。",
                    "AccResultImportAdjustDataPlugin_0", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, msg);
                isCheckPass = false;
            }
            
            //校验累加器编码为空
            String accNumber = dataMap.get(ACCNUMBER_INDEX);
            if (SWCStringUtils.isEmpty(accNumber)) {
                String msg = ResManager.loadKDString("必填字段“累加器编码”未填写，请重新检查再导入数据。",
                    "AccResultImportAdjustDataPlugin_1", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, msg);
                isCheckPass = false;
            }
            
             //校验累加实例号为空
            String instanceNum = dataMap.get(INSTANCE_INDEX);
            if (SWCStringUtils.isEmpty(instanceNum)) {
                String msg = ResManager.loadKDString("必填字段“累加实例号”未填写，请重新检查再导入数据。",
                    "AccResultImportAdjustDataPlugin_2", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, msg);
                isCheckPass = false;
            } else {
                try{
                    // Only parsed here to validate the value. For example "3" passes, while "3.0"
                    // and "abc" throw and are reported as not an integer.
                    Integer.valueOf(instanceNum);
                }catch(Exception e){
                    String msg = ResManager.loadKDString("请填写整数类型的累加实例号。",
                        "AccResultImportAdjustDataPlugin_3", "swc-hsas-formplugin", new Object[0]);
                    processHandler.putRowError(excelRow, msg);
                    isCheckPass = false;
                }
            }
            
            //调整值
            String accAmount = dataMap.get(15);
            if (SWCStringUtils.isEmpty(accAmount)) {
                String msg = ResManager.loadKDString("必填字段“调整值”未填写，请重新检查再导入数据。",
                    "AccResultImportAdjustDataPlugin_4", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, msg);
                isCheckPass = false;
            } else {
                try{
                    // Validated only. The amount is parsed again in setAccResultPropValAndReturn.
                    // "-12.50" passes; "1,000" throws and is reported as a type mismatch.
                    new BigDecimal(accAmount);
                }catch(Exception e){
                    String msg = ResManager.loadKDString("“调整值”的数据类型与设置的不匹配，请检查后重新导入数据。",
                        "AccResultImportAdjustDataPlugin_5", "swc-hsas-formplugin", new Object[0]);
                    processHandler.putRowError(excelRow, msg);
                    isCheckPass = false;
                }
            }
            
            //调整原因
            String accReason = dataMap.get(16);
            if (SWCStringUtils.isEmpty(accReason)) {
                String msg = ResManager.loadKDString("必填字段“调整原因”未填写，请重新检查再导入数据。",
                    "AccResultImportAdjustDataPlugin_6", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, msg);
                isCheckPass = false;
            } else if(accReason.length()>128) {
                String msg = ResManager.loadKDString("“调整原因”导入数据的最大长度只支持128个字符，请检查后重新导入数据。",
                    "AccResultImportAdjustDataPlugin_7", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, msg);
                isCheckPass = false;
            }
            
            if (isCheckPass) {
                successRowList.add(dataMap);
            } else {
                //进度+1
                processHandler.incrByProgress(0, 1); 
            }
        }
        return successRowList;
    }
    
    /**
     * Loads the results matching the filter and indexes them by the composite key. Key parts are
     * employee number, salary file number, accumulator number, instance number and five
     * dimensions, joined by CONNECTOR. If two results give the same key, the later one replaces
     * the earlier.
     */
    private Map<String,DynamicObject> getAccResultMap(QFilter accResultFilter){
        
        log.info("getAccResultMap start");
        Map<String,DynamicObject> accResultMap = new HashMap<String,DynamicObject>(16);
        
        AccResultDetailHelper helper = new AccResultDetailHelper();
       
        DynamicObject[]  accResultArray = helper.getAccResultInfo(accResultFilter);
        
        if(accResultArray ==null || accResultArray.length ==0){
            return accResultMap;
        }
        
        String mapKey = null;
        for(DynamicObject obj : accResultArray){
            mapKey=obj.getString("employee.empnumber")+CONNECTOR
                    +obj.getString("salaryfile.number")+CONNECTOR
                    +obj.getString("acc.number")+CONNECTOR
                    +obj.getInt("instancenum")+CONNECTOR
                    +dealDimensionData(obj.getString("dimension1"))+CONNECTOR
                    +dealDimensionData(obj.getString("dimension2"))+CONNECTOR
                    +dealDimensionData(obj.getString("dimension3"))+CONNECTOR
                    +dealDimensionData(obj.getString("dimension4"))+CONNECTOR
                    +dealDimensionData(obj.getString("dimension5"));

            accResultMap.put(mapKey, obj);
        }
        log.info("getAccResultMap end");
        return accResultMap;
    }
    
    /**
     * Null or empty dimensions become "". A dimension missing on either side therefore compares
     * equal to a blank one on the other.
     */
    private String dealDimensionData(String value){

        if(SWCStringUtils.isEmpty(value)){
            return "";
        }
        return value;
    }
    
    /**
     * Matches each row to a loaded result by composite key, checks decimal places against the
     * result's scale, and applies the adjustment. Rows that share a key are merged into one
     * object, and dataList gets one object per matched key.
     */
    private void checkDBExistAndCurrencyPrecission(List<Map<Integer, String>> dataRowList, List<DynamicObject> dataList, QFilter accResultFilter) {
        
        Map<String,DynamicObject> successDataMap = new HashMap<String,DynamicObject>(dataRowList.size());
        //数据存在的校验
        Map<String,DynamicObject> accResultMap = getAccResultMap(accResultFilter);
        
        //构造key
        String mapKey = null;
        DynamicObject accResult = null;
        for (Map<Integer, String> rowMap : dataRowList) {
            mapKey = rowMap.get(EMPNUMBER_INDEX)+CONNECTOR
                    +rowMap.get(SALARYFILENUMBER_INDEX)+CONNECTOR
                    +rowMap.get(ACCNUMBER_INDEX)+CONNECTOR
                    +rowMap.get(INSTANCE_INDEX)+CONNECTOR
                    +dealDimensionData(rowMap.get(10))+CONNECTOR
                    +dealDimensionData(rowMap.get(11))+CONNECTOR
                    +dealDimensionData(rowMap.get(12))+CONNECTOR
                    +dealDimensionData(rowMap.get(13))+CONNECTOR
                    +dealDimensionData(rowMap.get(14));

            // A row that passed every earlier stage can still fail here. This happens when no
            // stored result has exactly its employee, salary file, accumulator, instance and
            // dimension values.
            accResult = accResultMap.get(mapKey);

            Integer excelRow = Integer.valueOf(rowMap.get(EntryImportContext.EXCEL_ROW_NUMBER));
            if (accResult == null) {
                String failMsg = ResManager.loadKDString("与累加结果表关键字不匹配，请重新检查再导入数据。",
                    "AccResultImportAdjustDataPlugin_8", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, failMsg);
                //进度+1
                processHandler.incrByProgress(0, 1);
                continue;
            }

            String adjustValStr = rowMap.get(15);
            // Number of decimal places written in the cell, for example 3 for "10.125".
            int accurencyLen = getAccurencyLength(adjustValStr);
            DynamicObject queryAccObj = accResult.getDynamicObject("acc");
            DynamicObject queryCurrencyObj = accResult.getDynamicObject("currency");
            
            // Currency precision takes priority over the accumulator's precision. With a scale of
            // 2, "10.125" gives 3 > 2 and is rejected, while "10.12" passes.
            int scale = getDecimalScale(queryCurrencyObj, queryAccObj);
            if (accurencyLen > scale) {
                String failMsg = ResManager.loadKDString("“调整值”导入数据的数据精度超过累加结果的数据精度，请检查后重新导入数据。",
                    "AccResultImportAdjustDataPlugin_10", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, failMsg);
                //进度+1
                processHandler.incrByProgress(0, 1);
                continue;
            } 

            // The first row for a key modifies the loaded result object directly. A second row
            // with the same key adds another entry and another increment to that same object, so
            // two rows of 5 and 3 raise resultvalue by 8.
            DynamicObject tempObj = successDataMap.get(mapKey);
            if (tempObj == null ) {
                tempObj = setAccResultPropValAndReturn(accResult,rowMap);

            } else {
                tempObj = setAccResultPropValAndReturn(tempObj, rowMap);
            }
            successDataMap.put(mapKey, tempObj);
            
            // One success tick per applied row, even when several rows merge into one object.
            processHandler.incrByProgress(1, 0);
            
        }
        // Only the merged objects are written, one per distinct key.
        dataList.addAll(successDataMap.values());
    }
    
    /**
     * Appends an adjustment entry holding the amount, the reason from column 16, the current time
     * and the current user id. It then marks the result as adjusted and adds the amount to
     * resultvalue. Example: resultvalue 100.50 with adjustment -20.5 becomes 80.00.
     */
    private DynamicObject setAccResultPropValAndReturn(DynamicObject obj,Map<Integer, String> rowMap) {
        BigDecimal adjustValue = new BigDecimal(rowMap.get(15));
        DynamicObjectCollection entryList = obj.getDynamicObjectCollection("adjustentry");
        DynamicObject entry = entryList.addNew();
        entry.set("adjustamount",adjustValue);
        entry.set("adjustdescript",rowMap.get(16));
        entry.set("adjusttime",new Date());
        entry.set("adjustperson",RequestContext.get().getCurrUserId());
        obj.set("isadjust", "1");
        BigDecimal resultValue = obj.getBigDecimal("resultvalue");
        // A missing result value counts as zero, so the first adjustment of 7 yields 7.
        if(resultValue == null) {
            resultValue = BigDecimal.ZERO;
        }
        resultValue = resultValue.add(adjustValue);
        obj.set("resultvalue",resultValue);
        return obj;
    }
       
    /**
     * 获取数据精度
     * @param str
     * @return
     */
    private int getAccurencyLength(String str){

        // Splits on the dot. "12.345" gives 3, while "12" and "12." both give 0 because split
        // drops the trailing empty part.
        String[] strs= str.split("\\.");
        if(strs.length !=2) return 0;
        return strs[1].length();
    } 
    

    /**
     * 校验人员、累加器基础数据是否存在
     * @param dataRowList
     * @param personIndexMap
     * @param accResultFilter
     * @return
     */
    private List<Map<Integer, String>> checkDataExist(List<Map<Integer, String>> dataRowList,
        Map<Long, Map<String,Long>> personIndexMap,QFilter accResultFilter) {
        // Besides filtering rows, this fills personIndexMap for the mutex stage and narrows
        // accResultFilter for the result query.
        List<Map<Integer, String>> successRowList = new ArrayList<Map<Integer, String>>(dataRowList.size());

        //当前操作人有权限的累加器信息
        Set<Long> hasPermsAccIdSet = new HashSet<Long>(dataRowList.size());
        
        //当前操作人有权限的人员信息
        Set<Long> hasPermsEmployeeIdSet = new HashSet<Long>(dataRowList.size());
        
        //当前操作人有权限的薪资档案信息
        Set<Long> hasPermsSalaryFileIdSet = new HashSet<Long>(dataRowList.size());

        //处理Excel数据，获取数据库信息
        dealExcelDataAndGetInfo(dataRowList, hasPermsAccIdSet, hasPermsEmployeeIdSet,hasPermsSalaryFileIdSet);
        
        Set<Long> accIdSet = new HashSet<Long>(dataRowList.size());
        
        Set<Long> employeeIdSet = new HashSet<Long>(dataRowList.size());
        
        Set<Long> salaryFileIdSet = new HashSet<Long>(dataRowList.size());
        // Seeded with 0 so the in-filter always includes 0. Rows with no salary file number record
        // 0 as their salary file id in personIndexMap.
        salaryFileIdSet.add(0L);
        
        Set<Integer> instanceNumSet = new HashSet<Integer>(dataRowList.size());
        
        int size = dataRowList.size();
        List<DynamicObject> tempPersonList = null;
        DynamicObject personObj=null;
        DynamicObject salaryFileObj = null;
        boolean isCheckPass = true;
        for (int index = 0; index < size; index++) {
            isCheckPass = true;
            Map<Integer, String> dataMap = dataRowList.get(index);
            Integer excelRow = Integer.valueOf(dataMap.get(EntryImportContext.EXCEL_ROW_NUMBER));
            
            personObj = null;
            //校验人员
            tempPersonList = employeeInfoMap.get(dataMap.get(EMPNUMBER_INDEX));
            if(tempPersonList == null){
                String msg = ResManager.loadKDString("未找到该计薪人员，请重新检查后再导入数据。",
                    "AccResultImportAdjustDataPlugin_11", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, msg);
                isCheckPass = false;
            } else {
                personObj=tempPersonList.get(0);
                if(!hasPermsEmployeeIdSet.contains(personObj.getLong("id"))){
                    String msg = ResManager.loadKDString("该计薪人员不在用户权限内，请检查权限后再导入数据。",
                        "AccResultImportAdjustDataPlugin_12", "swc-hsas-formplugin", new Object[0]);
                    processHandler.putRowError(excelRow, msg);
                    isCheckPass = false;
                }
            }
            
            
            //校验薪资档案
            String salaryfileNumber = dataMap.get(SALARYFILENUMBER_INDEX);
            salaryFileObj = null;
            // The salary file is optional. A blank number skips both its existence and permission
            // checks.
            if (SWCStringUtils.isNotEmpty(salaryfileNumber)) {
                salaryFileObj = salaryFileMap.get(salaryfileNumber);
                if (salaryFileObj == null) {
                    String msg = ResManager.loadKDString("薪资档案不存在，请重新检查后再导入数据。",
                        "AccResultImportAdjustDataPlugin_13", "swc-hsas-formplugin", new Object[0]);
                    processHandler.putRowError(excelRow, msg);
                    isCheckPass = false;
                }  else   if (!hasPermsSalaryFileIdSet.contains(salaryFileObj.getLong("id"))) {
                    String msg = ResManager.loadKDString("该薪资档案不在用户权限内，请检查权限后再导入数据。",
                        "AccResultImportAdjustDataPlugin_14", "swc-hsas-formplugin", new Object[0]);
                    processHandler.putRowError(excelRow, msg);
                    isCheckPass = false;
                }

            }
            
            //校验累加器
            DynamicObject accObj = accInfoDataMap.get(dataMap.get(ACCNUMBER_INDEX));
            if (accObj == null) {
                String msg = ResManager.loadKDString("未找到累加器，请重新检查后再导入数据。",
                    "AccResultImportAdjustDataPlugin_15", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, msg);
                isCheckPass = false;
            } else if (!hasPermsAccIdSet.contains(accObj.getLong("id"))) {
                String msg = ResManager.loadKDString("该累加器不在用户权限内，请检查权限后再导入数据。",
                    "AccResultImportAdjustDataPlugin_16", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, msg);
                isCheckPass = false;
            }

            if (isCheckPass) {
                //存储筛选出来的数据提供给后续使用
                successRowList.add(dataMap);
                
                // Safe to dereference here: a null accumulator sets isCheckPass to false, so
                // passing rows always have one.
                accIdSet.add(accObj.getLong("id"));
                
                // Cannot throw, because nullDataAndDataTypeCheck already parsed this value as an
                // Integer.
                instanceNumSet.add(Integer.valueOf(dataMap.get(INSTANCE_INDEX)));
                
                Map<String,Long> tempPersonMap = new HashMap<String,Long>(2);
                if(null!=salaryFileObj){
                    salaryFileIdSet.add(salaryFileObj.getLong("id"));
                    tempPersonMap.put("salaryfile", salaryFileObj.getLong("id"));
                }else{
                    tempPersonMap.put("salaryfile", 0L);
                }
                // Always true for passing rows, since a missing employee list fails the row.
                if(null!=personObj){
                    employeeIdSet.add(personObj.getLong("id"));
                    tempPersonMap.put("employee", personObj.getLong("id"));
                    //存储筛选出来的数据提供给后续使用
                    personIndexMap.put(personObj.getLong("person.personindexid"), tempPersonMap);
                }
            } else {
                //进度+1
                processHandler.incrByProgress(0, 1); 
            }
        }
        
        // Each condition is an independent in-list, so the query can return combinations no single
        // row asked for. The exact pairing is enforced afterwards by the composite key.
        accResultFilter.and(new QFilter("personindexid", "in", personIndexMap.keySet()));
        accResultFilter.and(new QFilter("acc.id","in", accIdSet));
        accResultFilter.and(new QFilter("employee.id","in", employeeIdSet));
        accResultFilter.and(new QFilter("salaryfile.id","in", salaryFileIdSet));
        accResultFilter.and(new QFilter("instancenum","in", instanceNumSet));
        
        return successRowList;
    }
    
    /**
     * 处理Excel数据，获取数据库信息
     */
    private void dealExcelDataAndGetInfo(List<Map<Integer, String>> dataRowList, Set<Long> hasPermsAccIdSet, Set<Long> hasPermsEmployeeIdSet,Set<Long> hasPermsSalaryFileIdSet) {
        
        //获取累加器编号集合
        Set<String> accNumberSet = new HashSet<String>(dataRowList.size());
        
        //获取人员编号集合
        Set<String> empNumberSet = new HashSet<String>(dataRowList.size());
        
        // May contain a null or empty entry from rows without a salary file number. These are
        // passed to getSalaryFileData with the rest.
        Set<String> fileNumberSet = new HashSet<String>(dataRowList.size());
        
        // Collects distinct numbers from all rows that passed the first stage, so each kind of
        // base data is fetched once in bulk rather than per row.
        for (Map<Integer, String> tempMap : dataRowList) {
            accNumberSet.add(tempMap.get(ACCNUMBER_INDEX));
            empNumberSet.add(tempMap.get(EMPNUMBER_INDEX));
            fileNumberSet.add(tempMap.get(SALARYFILENUMBER_INDEX));
        }
        
        //获取累加器基础数据
        AccResultPermService permService = new AccResultPermService();
       
        //累加计算需要校验数据权限
        accInfoDataMap.putAll(permService.getAccDataMap(accNumberSet));
        // Permitted accumulator ids are derived from the accumulators just loaded into the cache.
        hasPermsAccIdSet.addAll(permService.getHasPermsAccDataSet(accInfoDataMap));
        
        //获取人员对应的基础数据
        Set<Long> tempEmployeeIdSet=new HashSet<Long>(16);
        // The same set is handed to getEmployeeDataMap and then to the permission check. Whatever
        // the first call leaves in it decides which employee ids are checked.
        employeeInfoMap.putAll(permService.getEmployeeDataMap(empNumberSet,tempEmployeeIdSet));
        hasPermsEmployeeIdSet.addAll(permService.getHasPermsEmployeeDataSet(tempEmployeeIdSet));
        
        //获取薪资档案
        salaryFileMap.putAll(permService.getSalaryFileData(fileNumberSet));
        // Permitted salary file ids come from the whole salary file cache, which checkDataExist
        // then tests per row.
        hasPermsSalaryFileIdSet.addAll(permService.getHasPermsSalaryFileDataSet(salaryFileMap));
    }
    
    /**
     * 批量插入导入数据
     * @param dataList
     */
    private void batchWriteImportData(List<DynamicObject> dataList) {
        // Nothing to write when every row was rejected.
        if (dataList == null || dataList.size() == 0 ) {
            return;
        }
        
        // 获取事务、写入数据
        TXHandle txHandle = TX.requiresNew();
        try {
            AccResultDetailHelper helper = new AccResultDetailHelper();
            if (dataList != null && dataList.size() > 0) {
                helper.batchWriteData(dataList);
            }
            
        } catch (Exception ex) {
            // Marks the transaction for rollback before rethrowing. The close in finally then ends
            // it without keeping a partial batch.
            txHandle.markRollback();
            log.error("batchWriteImportData error", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            txHandle.close();
        }
    }
    
    /**
     * Resolves the allowed number of decimal places. The currency's amtprecision is used if a
     * currency is present. Otherwise the scale comes from the accumulator's dataprecision via
     * ItemDataUtils.getScal. If neither is available, the result is 2.
     */
    private int getDecimalScale(DynamicObject currencyObj,DynamicObject accObj){
        //如果币别不为空，则取币别的精度
        if(!SWCObjectUtils.isEmpty(currencyObj)){
            return  currencyObj.getInt("amtprecision");
        }
        //否则累加器的精度
        if(!SWCObjectUtils.isEmpty(accObj)){
            DynamicObject dataPrecisionObj = accObj.getDynamicObject("dataprecision");
            if (!SWCObjectUtils.isEmpty(dataPrecisionObj)) {
                long dataPrecisionId = dataPrecisionObj.getLong("id");
                return ItemDataUtils.getScal(dataPrecisionId);
            }
        }
        // Fallback when the result has no currency and the accumulator has no data precision. In
        // that case "1.005" would be rejected.
        return 2;
    }
    
}

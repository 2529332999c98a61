/*
 * Imports personal bank card rows in forced batches of 500. save keeps rows with no earlier log
 * entries, validates them on the common import thread pool and filters the importable ones.
 * dealImportableData then builds one map per row and sends the whole list to the hrpi bank card
 * service in a single call. When the service returns true, every sent row is added to the logger's
 * delete rows. Otherwise one error is logged under row index 0. Each map's id comes from a block
 * of ids generated up front, and its person id comes from the current version of its employee.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryfile.ImportRowEntity;
import kd.swc.hsas.business.salaryfile.SalaryFileImportDataOperate;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 描述<br/>
 *  银行卡信息导入
 */

public class PersonBankCardImportPlugin extends BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(PersonBankCardImportPlugin.class);

    /**
     * 导入条数
     */
    private static final int BATCH_IMPORT_SIZE = 500;
    private static final String KEY_ID = "id";
    private static final String KEY_USER_NAME = "username";
    private static final String KEY_ACCOUNT_NAME = "accountname";
    /**
     * Several keys serve both as the field path read from the imported object and as the key of
     * the map passed to the service.
     */
    private static final String KEY_BANK_DEPOSIT_ID = "bankdeposit.id";
    private static final String KEY_CARD_PURPOSE = "cardpurpose";
    private static final String KEY_CARD_PURPOSE_ID = "cardpurpose.id";
    private static final String KEY_ACCOUNT_RELATION_ID = "accountrelation.id";
    private static final String KEY_BANK_CARD_NUM = "bankcardnum";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_EMPLOYEE_ID = "employee.id";
    private static final String KEY_PERSON_ID = "person.id";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_HRPI = "hrpi";
    /**
     * Entity name used to generate the new bank card ids.
     */
    private static final String KEY_HRPI_PER_BANK_CARD = "hrpi_perbankcard";
    /**
     * Application, service and method names passed to SWCMServiceUtils.invokeHRMPService for the
     * insert.
     */
    private static final String KEY_PER_BANK_CARD_SERVICE = "IHRPIPerBankCardService";
    private static final String KEY_ADD_PER_BANK_CARD_NO_PER = "addPerBankCardNoPer";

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

    @Override
    protected ApiResult save(List<ImportBillData> bills, ImportLogger logger) {
        LOGGER.error("-----------save()-----------------");
        // 获取所有正确的单据
        List<ImportRowEntity> rightBills = new ArrayList<>(10);
        // 将错误的和正确的进行过滤
        for (ImportBillData rowData : bills) {
            Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
            int index = rowData.getStartIndex();
            // 根据校验失败队列和校验失败原因过滤错误数据
            List<ImportLogger.ImportLog> logList = logCache.get(index);
            // A row with any earlier log entry is counted as processed and failed and is not
            // validated again.
            if (logList != null && logList.size() > 0) {
                logger.tick();
                logger.fail();
                continue;
            }
            // Row data is kept as received; unlike the pay-setting import, there is no duplicate
            // check here.
            ImportRowEntity rowInfo = new ImportRowEntity(rowData.getStartIndex(), rowData.getEndIndex(), rowData.getData());
            rightBills.add(rowInfo);
        }
        RequestContext requestContext = RequestContext.get();
        MainEntityType mainEntityType = super.buildMainEntityType(null);
        // 多线程校验数据
        Future<List<ImportRowEntity>> futureResult = SWCThreadPoolFactory.getCommonImportThreadpool()
                .submit(new SalaryFileBlockBatchImportPlugin.MutiThreadValidator(mainEntityType, rightBills, logger, ctx, requestContext));
        try {
            List<ImportRowEntity> rowInfos = futureResult.get();
            // Only rows returned by filterImportableData reach the service call.
            List<ImportRowEntity> importableRowInfos = SalaryFileImportDataOperate.filterImportableData(mainEntityType, rowInfos, logger);
            dealImportableData(importableRowInfos, mainEntityType, logger);
        } catch (InterruptedException | ExecutionException e) {
            LOGGER.error("mutil thread validate error : ", e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            for (ImportRowEntity rightBill : rightBills) {
                SalaryFileImportDataOperate.log(rightBill.getRowIndex(), ResManager.loadKDString("导入异常，请联系管理员。", "PersonBankCardImportPlugin_0", "swc-hsas-formplugin"), logger);
            }
        }
        return null;
    }

    /**
     * 组装银行卡数据并调用人员银行卡服务新增
     *
     * @param importableRowInfos 被导入数据
     * @param mainEntityType     MainEntityType
     * @param logger             ImportLogger
     */
    private static void dealImportableData(List<ImportRowEntity> importableRowInfos, MainEntityType mainEntityType,
                                           ImportLogger logger) {
        // 获取银行卡Id
        ORM orm = ORM.create();
        // One id is generated per importable row and consumed in list order through index, so
        // index never passes the array length.
        long[] perBankCardIds = orm.genLongIds(KEY_HRPI_PER_BANK_CARD, importableRowInfos.size());

        int index = 0;
        String currEntity = mainEntityType.getName();
        List<int[]> rows = new ArrayList<>(10);
        List<Map<String, Object>> bankCardList = new ArrayList<>(16);
        // 同时赋值两个人员字段
        Map<Long, Long> employeePersonMap = new HashMap<>(16);
        // All employee ids are resolved with one query on current versions. An employee without a
        // current version gets a null person id in its map.
        List<Long> employeeIdList = importableRowInfos.stream()
                .map(importableRowInfo -> importableRowInfo.getEntityDyobj(currEntity).getLong(KEY_EMPLOYEE_ID))
                .collect(Collectors.toList());
        SWCDataServiceHelper emlployeeHelper = new SWCDataServiceHelper("hrpi_employee");
        QFilter employeeFilter = new QFilter(KEY_ID, "in", employeeIdList);
        employeeFilter.and(new QFilter("iscurrentversion", "=", "1"));
        DynamicObject[] employeeResults = emlployeeHelper.query("id,person.id", new QFilter[]{employeeFilter});
        for (DynamicObject employeeResult : employeeResults) {
            Long employeeId = employeeResult.getLong("id");
            Long personId = employeeResult.getLong("person.id");
            employeePersonMap.put(employeeId, personId);
        }

        for (ImportRowEntity importableRowInfo : importableRowInfos) {
            Map<String, Object> variableMap = new HashMap<>(16);
            DynamicObject dynamicObject = importableRowInfo.getEntityDyobj(currEntity);
            Long employeeId = dynamicObject.getLong(KEY_EMPLOYEE_ID);
            // 记录导入成功后需移除的行
            rows.add(new int[]{importableRowInfo.getRowIndex(), importableRowInfo.getEndRowIndex()});

            variableMap.put(KEY_ID, perBankCardIds[index++]);
            // The service's username is filled from the imported account name.
            variableMap.put(KEY_USER_NAME, dynamicObject.getString(KEY_ACCOUNT_NAME));
            variableMap.put(KEY_BANK_DEPOSIT_ID, dynamicObject.getLong(KEY_BANK_DEPOSIT_ID));

            // 卡用途转换为Id列表
            List<Long> cardPurposeList = dynamicObject.getDynamicObjectCollection(KEY_CARD_PURPOSE).stream()
                    .map(obj -> obj.getLong(KEY_ID)).collect(Collectors.toList());
            variableMap.put(KEY_CARD_PURPOSE_ID, cardPurposeList);

            variableMap.put(KEY_ACCOUNT_RELATION_ID, dynamicObject.getLong(KEY_ACCOUNT_RELATION_ID));
            variableMap.put(KEY_BANK_CARD_NUM, dynamicObject.getString(KEY_BANK_CARD_NUM));
            variableMap.put(KEY_DESCRIPTION, dynamicObject.getString(KEY_DESCRIPTION));
            variableMap.put(KEY_EMPLOYEE_ID, employeeId);
            variableMap.put(KEY_PERSON_ID, employeePersonMap.get(employeeId));
            bankCardList.add(variableMap);
        }
        // 银行卡数据插入
        try {
            // All rows go in one call, so they succeed or fail together. A null result fails the
            // unboxing cast and lands in the catch block below.
            boolean isSuccess = (boolean) SWCMServiceUtils.invokeHRMPService(KEY_HRPI, KEY_PER_BANK_CARD_SERVICE, KEY_ADD_PER_BANK_CARD_NO_PER, new Object[]{bankCardList});
            if (isSuccess) {
                // The existing delete-row list is extended and set back, so rows marked by earlier
                // batches are kept.
                List<int[]> delRows = logger.getDelRows();
                delRows.addAll(rows);
                logger.setDelRows(delRows);
            } else {
                SalaryFileImportDataOperate.log(0, ResManager.loadKDString("导入异常，请联系管理员。", "PersonBankCardImportPlugin_0", "swc-hsas-formplugin"), logger);
            }
        } catch (Exception e) {
            LOGGER.error("import data error, msg: ", e);
            // Any exception's message is logged under row index 0 rather than on the individual
            // rows.
            SalaryFileImportDataOperate.log(0, e.getMessage(), logger);
        }

    }


}

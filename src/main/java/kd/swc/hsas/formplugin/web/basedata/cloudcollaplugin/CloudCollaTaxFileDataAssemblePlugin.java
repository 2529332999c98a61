/*
 * Builds and syncs a personal income tax file during a cloud collaboration rule run, then links it
 * to a salary file. afterAssembleData stores the run context, finds a salary file to link, checks
 * that China tax calculation is enabled and fills taskDataMap. execute reads that state and sends
 * the first record to the itc service's taxFileDataSync. It keeps the reply in executeResult and
 * files its rows into the context's result map. afterCommit uses executeResult, existSalaryFileId
 * and relWarnMsg to create the salary–tax file relation or report warnings, so the three callbacks
 * must run in this order on the same instance.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsas.business.cloudcolla.CloudSalaryFileDataHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelViewHelper;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

import net.sf.json.JSONObject;

import org.apache.commons.collections4.MapUtils;

/**
 * 个税档案信息规则处理插件
 */
public class CloudCollaTaxFileDataAssemblePlugin implements AbstractCloudCollaExecutePlugin, Serializable {

    private static final Log LOGGER = LogFactory.getLog(CloudCollaTaxFileDataAssemblePlugin.class);

    private static final long serialVersionUID = -8961835809073654877L;

    /**
     * Country id passed to SalaryTaxFileRelViewHelper.enableTaxCal; if calculation is off for it,
     * assembly stops with an exception.
     */
    public static final long CHINA_COUNTRY_ID = 1000001L;
    /**
     * The only "code" value in the service reply that execute accepts; any other value throws with
     * the reply's errorMsg.
     */
    public static final int SUCCESS_CODE = 200;

    /**
     * The shared parameters from afterAssembleData; execute copies them before adding
     * flowOutResult, so this map is not changed.
     */
    private Map<String, Object> commonParams;
    /**
     * Sent as the third service argument; holds the field map, field rules, rule engine data,
     * converted API data and, when one was found, salaryFileBoId.
     */
    private Map<String, Object> taskDataMap;
    /**
     * Id of the salary file to link; it stays null when none was found, and afterCommit then skips
     * the relation.
     */
    private Long existSalaryFileId;
    private CollaRuleExecuteContext executeInfo;
    /**
     * Reply from taxFileDataSync, set in execute and read again in afterCommit.
     */
    private Map<String, Object> executeResult = null;

    /**
     * Warnings from the salary file lookup; when any exist, afterCommit only publishes them and
     * does not create the relation.
     */
    private List<String> relWarnMsg = new ArrayList<>(10);

    @Override
    public List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult, Map<String,
            Object> fieldRuleResult, Map<String, List<DynamicObject>> assembleSaveData, Map<String, Object> commonParams,
                                          Map<String, Object> ruleEngineData, String currentTriggerObjectName) {
        LOGGER.info("[colla] CloudCollaTaxFileDataAssemblePlugin.afterAssembleData begin");

        // If the context is missing, it returns before any field is set, so later callbacks see
        // null state.
        this.executeInfo = (CollaRuleExecuteContext) commonParams.get("executeInfo");
        if (this.executeInfo == null) {
            return Collections.emptyList();
        }

        Date effectTime = (Date) commonParams.get("effectTime");

        // 获取转换后的API请求信息
        Map<String, List<DynamicObject>> apiConvertedData = getApiConvertedData(commonParams);

        // 获取关联数据
        CloudSalaryFileDataHelper helper = CloudSalaryFileDataHelper.getInstance();
        // When the employee, person or position record is absent, the value falls back to an empty
        // string; these values feed only the warning texts.
        Optional<DynamicObject> employeeOp = helper.getCurrentEntity(apiConvertedData, "hsas_employee");
        String empNumber = employeeOp.isPresent() ? employeeOp.get().getString("empnumber") : "";
        Optional<DynamicObject> personOp = helper.getCurrentEntity(apiConvertedData, "hsas_personhr");
        String personName = personOp.isPresent() ? personOp.get().getString("name") : "";
        Optional<DynamicObject> depEmpOp = helper.getCurrentEntity(apiConvertedData, "hsas_depemp");
        String depEmpNumber = depEmpOp.isPresent() ? depEmpOp.get().getString("number") : "";

        // 用于关联的文件
        DynamicObject existSalaryFile = getExistSalaryFile();
        if (existSalaryFile == null) {
            List<DynamicObject> matchSalaryFileObjects = new ArrayList<>(10);
            if (depEmpOp.isPresent()) {
                // The boolean asks the helper for audited files only, which matches the warning
                // text. With no position the list stays empty and the first warning is added.
                matchSalaryFileObjects = CloudSalaryFileDataHelper.getInstance().getSalaryFileByDepEmp(depEmpOp.get().getLong("id"), true);
            }
            if (CollectionUtils.isEmpty(matchSalaryFileObjects)) {
                relWarnMsg.add(ResManager.loadKDString("{0}（{1}）：岗位({2})不存在已审核的人员薪资档案，无法关联个税档案。", "CloudCollaTaxFileDataAssemblePlugin_0", "swc-hsas-formplugin", personName, empNumber, depEmpNumber));
            }
            // Two or more matches give the manual-link warning and no file; exactly one match, for
            // example a list of one file, is used as the link target.
            if (matchSalaryFileObjects.size() > 1) {
                relWarnMsg.add(ResManager.loadKDString("同一管理属地下，{0}({1})存在多个人员薪资档案，请手工关联人员个税档案。", "CloudCollaTaxFileDataAssemblePlugin_3", "swc-hsas-formplugin", empNumber, depEmpNumber));
            }
            if (matchSalaryFileObjects.size() == 1) {
                existSalaryFile = matchSalaryFileObjects.get(0);
            }
        }

        // 判断是否启用中国个税云服务
        boolean isChinaTaxEnabled = SalaryTaxFileRelViewHelper.enableTaxCal(CHINA_COUNTRY_ID);
        if (!isChinaTaxEnabled) {
            throw new KDBizException(ResManager.loadKDString("未启用中国个税云计算服务。", "CloudCollaTaxFileDataAssemblePlugin_1", "swc-hsas-formplugin"));
        }

        this.commonParams = commonParams;
        this.taskDataMap = new HashMap<>(10);
        this.taskDataMap.put("fieldMap", fieldMapResult);
        this.taskDataMap.put("fieldRule", fieldRuleResult);
        this.taskDataMap.put("ruleEngineData", ruleEngineData);
        this.taskDataMap.put("apiDataList", apiConvertedData);
        // salaryFileBoId is only added when a file was found, so the service sees no key rather
        // than a null.
        if (existSalaryFile != null) {
            this.existSalaryFileId = existSalaryFile.getLong("id");
            this.taskDataMap.put("salaryFileBoId", existSalaryFile.getLong("id"));
        }

        // Puts the tax file records from the field rules into the save data under the same key. If
        // fieldRuleResult has no such entry, null is stored.
        assembleSaveData.put("itc_taxfile", (List<DynamicObject>) fieldRuleResult.get("itc_taxfile"));
        return AbstractCloudCollaExecutePlugin.super.afterAssembleData(fieldMapResult, fieldRuleResult,
                assembleSaveData, commonParams, ruleEngineData, currentTriggerObjectName);
    }

    /**
     * 优先处理人员薪资档案
     */
    private DynamicObject getExistSalaryFile() {
        // 1.获取当前任务员工的新增或变动请求，是否提交了人员薪资档案请求
        List<Map<String, Object>> preExeResult = executeInfo.getPreExeResult();
        // First step: a salary file already produced in this run takes priority; the first
        // non-empty hsas_salaryfile list wins and its first element is returned.
        if (CollectionUtils.isEmpty(preExeResult)) {
            return null;
        }
        for (Map<String, Object> objectMap : preExeResult) {
            if (CollectionUtils.isEmpty(objectMap)) {
                continue;
            }
            List<DynamicObject> salaryFiles = (List<DynamicObject>) objectMap.get("hsas_salaryfile");
            if (!CollectionUtils.isEmpty(salaryFiles)) {
                return salaryFiles.get(0);
            }
        }

        // 2.获取当前员工当前流程对应的所有流程中心（始发一、始发二），查找人员薪资档案是否存在
        Map<String, List<Map<String, Object>>> batchTaskCenterData = executeInfo.getBatchTaskCenterData();
        // Second step: search the task centers of the current flow type for a salary file created
        // by a task for the same position.
        if (CollectionUtils.isEmpty(batchTaskCenterData)) {
            return null;
        }

        Long taskCenterId = executeInfo.getTaskCenterId();
        String flowType = executeInfo.getFlowType();
        // 当前流程数据
        List<Map<String, Object>> taskCenterList = (List<Map<String, Object>>) MapUtils.getObject(batchTaskCenterData, flowType, Collections.emptyList());

        // 当前任务对应depEmpId
        Optional<Long> depEmpIdOp = taskCenterList.stream()
                .filter(item -> taskCenterId.equals(MapUtils.getLong(item, "taskCenterId")))
                .findFirst().map(item -> MapUtils.getLong(item, "depEmpId"));
        if (!depEmpIdOp.isPresent()) {
            return null;
        }

        Long depEmpId = depEmpIdOp.get();
        Long salaryFileId = null;
        for (Map<String, Object> taskCenterMap : taskCenterList) {
            // Stops the outer loop once an inner row has supplied an id.
            if (salaryFileId != null) {
                break;
            }
            // 相同depEmpId
            if (!depEmpId.equals(MapUtils.getLong(taskCenterMap, "depEmpId"))) {
                continue;
            }
            List<Map<String, Object>> entryEntity = (List<Map<String, Object>>) MapUtils.getObject(taskCenterMap, "entryEntity", Collections.emptyList());
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            for (Map<String, Object> entryRowMap : entryEntity) {
                String result = MapUtils.getString(entryRowMap, "result");
                if (SWCStringUtils.isEmpty(result)) {
                    continue;
                }
                // Each entry's result is a JSON string keyed by entity number; only the dataId of
                // the first hsas_salaryfile item is used.
                Map<String, Object> parseMap = JSONObject.fromObject(result);
                List<Map<String, Object>> fileMaps = (List<Map<String, Object>>) MapUtils.getObject(parseMap, "hsas_salaryfile", Collections.emptyList());
                if (!CollectionUtils.isEmpty(fileMaps)) {
                    salaryFileId = MapUtils.getLong(fileMaps.get(0), "dataId");
                    break;
                }
            }
        }
        if (salaryFileId == null) {
            return null;
        }
        // Loads the full salary file, with its standard select properties, by the id found.
        return new HRBaseServiceHelper("hsas_salaryfile").queryOne(SWCHisBaseDataHelper.getSelectProperties("hsas_salaryfile"), salaryFileId);
    }

    /**
     * 获取转换后的API请求信息
     */
    private Map<String, List<DynamicObject>> getApiConvertedData(Map<String, Object> commonParams) {
        // Reads the context again from the parameters passed in, not from the field, so it works
        // before executeInfo is stored.
        CollaRuleExecuteContext executeInfo = (CollaRuleExecuteContext) commonParams.get("executeInfo");
        if (executeInfo == null) {
            return Collections.emptyMap();
        }

        Map<String, List<Object>> convertedApiDatas = executeInfo.getConvertedApiDatas();
        if (CollectionUtils.isEmpty(convertedApiDatas)) {
            return Collections.emptyMap();
        }

        Map<String, List<DynamicObject>> result = new HashMap<>(convertedApiDatas.size());
        // Entries are re-keyed by the entity type name of their first DynamicObject, not by the
        // original key. Non-DynamicObject elements are dropped, and lists left empty are skipped.
        // If two keys give the same entity name, the one iterated later replaces the earlier.
        convertedApiDatas.forEach((key, value) -> {
            if (CollectionUtils.isEmpty(value)) {
                return;
            }
            List<DynamicObject> tempList = new ArrayList<>();
            for (Object element : value) {
                if (element instanceof DynamicObject) {
                    tempList.add((DynamicObject) element);
                }
            }
            if (CollectionUtils.isEmpty(tempList)) {
                return;
            }
            String name = tempList.get(0).getDataEntityType().getName();
            result.put(name, tempList);
        });
        return result;
    }

    @Override
    public List<String> execute(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
        LOGGER.info("[colla] CloudCollaTaxFileDataAssemblePlugin.execute start");
        Map<String, Object> result = null;
        try {
            // Only the first record is sent to the service; any others in executeData are ignored.
            if (CollectionUtils.isEmpty(executeData)) {
                throw new KDBizException(ResManager.loadKDString("个税协作插件中没有任何可以协作的个税档案数据。", "CloudCollaTaxFileDataAssemblePlugin_4", "swc-hsas-formplugin"));
            }
            DynamicObject data = executeData.get(0);
            // Flow results travel only in this copy, so commonParams itself is unchanged.
            Map<String, Object> taxFileParams = new HashMap<>(commonParams);
            taxFileParams.put("flowOutResult", getFlowOutResult(executeInfo));
            // Remote call to the itc app: IDataSynService.taxFileDataSync gets the tax file
            // record, the parameters and taskDataMap.
            this.executeResult = (Map<String, Object>) SWCMServiceUtils.invokeSITService("itc", "IDataSynService", "taxFileDataSync", new Object[]{data, taxFileParams, this.taskDataMap});
            LOGGER.info("[colla][tax] result->data ={}", SWCJSONUtils.toString(this.executeResult));
        } catch (KDException kdEx) {
            LOGGER.info("[colla][tax] invoke mservice KDBizException.", kdEx);
            throw new KDBizException(kdEx, new ErrorCode("", ResManager.loadKDString("未找到中国个税应用，请联系管理员。", "CloudCollaTaxFileDataAssemblePlugin_2", "swc-hsas-formplugin")));
        } catch (Exception ex) {
            LOGGER.info("[colla][tax] invoke mservice error.", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }

        // 判断是否执行成功
        int code = (Integer) this.executeResult.get("code");
        if (SUCCESS_CODE != code) {
            throw new KDBizException((String) this.executeResult.get("errorMsg"));
        }
        // Even on success the reply may carry an errorMsg; it becomes a warning, not a failure.
        String errorMsg = org.apache.commons.collections.MapUtils.getString(this.executeResult, "errorMsg");
        if (!SWCStringUtils.isEmpty(errorMsg)) {
            this.executeInfo.getWarnMsgs().add(errorMsg);
        }
        List<Map<String, Object>> data = (List<Map<String, Object>>) org.apache.commons.collections.MapUtils.getObject(this.executeResult, "executeResult", Collections.emptyList());

        Map<String, List<Map<String, Object>>> executeInfoResult = this.executeInfo.getResult();
        // Rows are grouped under the lower-cased entity number, so "ITC_TaxFile" and "itc_taxfile"
        // share one list; rows without an entity number are skipped.
        for (Map<String, Object> datum : data) {
            String entityNumber = MapUtils.getString(datum, "entityNumber");
            if (SWCStringUtils.isEmpty(entityNumber)) {
                continue;
            }
            List<Map<String, Object>> maps = executeInfoResult.computeIfAbsent(entityNumber.toLowerCase(Locale.ROOT), item -> new ArrayList<>(10));
            maps.add(datum);
        }

        return AbstractCloudCollaExecutePlugin.super.execute(executeData, ruleEngineData);
    }

    /**
     * 获取流程的结果数据
     *
     * @param executeInfo 协作内容
     * @return 按实体编码汇总的流程结果
     */
    private Map<String, Object> getFlowOutResult(CollaRuleExecuteContext executeInfo) {
        Map<String, List<Map<String, Object>>> batchTaskCenterData = executeInfo.getBatchTaskCenterData();
        String flowType = executeInfo.getFlowType();
        // Only flow type "1" gathers results, and it takes them from the flow type "2" task
        // centers; every other flow type gets an empty map.
        if (!"1".equalsIgnoreCase(flowType)) {
            return Collections.emptyMap();
        }

        // 流程类型2的数据
        List<Map<String, Object>> taskCenterList = (List<Map<String, Object>>) MapUtils.getObject(batchTaskCenterData, "2", Collections.emptyList());
        Map<String, Object> result = new HashMap<>(taskCenterList.size() * 2);
        for (Map<String, Object> taskCenter : taskCenterList) {
            List<Map<String, Object>> entryEntity = (List<Map<String, Object>>) MapUtils.getObject(taskCenter, "entryEntity", Collections.emptyList());
            for (Map<String, Object> entry : entryEntity) {
                String executeResult = MapUtils.getString(entry, "result");
                if (SWCStringUtils.isEmpty(executeResult)) {
                    continue;
                }
                // Each entry's result is parsed with fastjson as a map from entity number to a
                // list of row maps.
                Map<String, Object> parseResult = (Map<String, Object>) JSON.parse(executeResult);
                if (CollectionUtils.isEmpty(parseResult)) {
                    continue;
                }
                // Lists are merged per entity number across all entries. For example, [a] and then
                // [b] under hsas_salaryfile give [a, b]. A key is created even when its list is
                // empty.
                parseResult.forEach((entityNumber, dataMap) -> {
                    List<Map<String, Object>> tempList = (List<Map<String, Object>>) result.computeIfAbsent(entityNumber, item -> new ArrayList<>(10));
                    if (!CollectionUtils.isEmpty((List<?>) dataMap)) {
                        tempList.addAll((Collection<Map<String, Object>>) dataMap);
                    }
                });
            }
        }
        return result;
    }

    @Override
    public void afterCommit(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
        // The default handling runs first, before this plugin's own warnings and linking.
        AbstractCloudCollaExecutePlugin.super.afterCommit(executeData, ruleEngineData);
        try {
            // Lookup warnings mean no single salary file is known, so they are published and no
            // relation is attempted.
            if (!CollectionUtils.isEmpty(this.relWarnMsg)) {
                this.executeInfo.getWarnMsgs().addAll(this.relWarnMsg);
                return;
            }

            // The tax file id comes from the "data" map of the reply; a missing map ends the
            // method without linking.
            Map<String, Object> dataMap = org.apache.commons.collections.MapUtils.getMap(this.executeResult, "data");
            if (CollectionUtils.isEmpty(dataMap)) {
                LOGGER.info("[colla][tax] result->data is null.");
                return;
            }
            //个税档案的单据id
            Long itcTaxFileBoId = (Long) dataMap.get("itcTaxFileBoId");
            // The tax file id is stored in the context's exeResult even when it is null or zero.
            this.executeInfo.getExeResult().put("itcTaxFileBoId", itcTaxFileBoId);
            // Linking needs both ids present and non-zero; for example, a tax file id of 0 skips
            // it.
            if (itcTaxFileBoId == null || itcTaxFileBoId == 0 || this.existSalaryFileId == null || this.existSalaryFileId == 0) {
                return;
            }

            //插入关联关系
            SWCDataServiceHelper relOrm = new SWCDataServiceHelper("hsas_salarytaxfilerel");
            // Looks for an existing relation with status "C" between the same salary file and tax
            // file; its id is passed on as oldRelId.
            DynamicObject data = relOrm.queryOne(new QFilter[]{
                    new QFilter("status", "=", "C"),
                    new QFilter("salaryfile", "=", this.existSalaryFileId),
                    new QFilter("taxfile", "=", itcTaxFileBoId)});
            Long oldRelId = null;
            if (data != null) {
                oldRelId = data.getLong("id");
            }
            LOGGER.info("[colla][tax] before relateSalaryWithTaxFile, itcTaxFileBoId = {},existSalaryfileId = {},oldRelId = " +
                "{}", itcTaxFileBoId, this.existSalaryFileId, oldRelId);

            BaseResult<?> baseResult = SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(itcTaxFileBoId, this.existSalaryFileId, oldRelId);
            LOGGER.info("[colla][tax] before SalaryTaxFileRelServiceHelper.batchRelateSalaryTaxFile result = {}",
                    SWCJSONUtils.toString(baseResult));
            // A failed link becomes a warning instead of an error, because the data is already
            // committed.
            if (!baseResult.isSuccess()) {
                this.executeInfo.getWarnMsgs().add(baseResult.getMessage());
            }
        } catch (Exception ex) {
            LOGGER.info("[colla][tax] add file relation error.", ex);
            if (this.executeInfo != null) {
                this.executeInfo.getWarnMsgs().add(ex.getMessage());
            }
        }
    }
}

/*
 * Runs the social-insurance file step of a collaboration flow in two phases on the same instance.
 * afterAssembleData stores the execution context, commonParams and a task map in instance fields.
 * The task map holds the field mapping, rule results, rule-engine data and API-converted data. It
 * also puts the hcsi_sinsurfile rule result into the save data. execute then passes these fields
 * to the hcsi ISinsurFileService.synchroInfo service in a new transaction, checks the returned
 * code, and files the result rows into the context by lower-cased entity number. execute therefore
 * depends on afterAssembleData having run first.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

import org.apache.commons.collections4.MapUtils;

public class CloudCollaSInsurFileDataAssemblePlugin implements AbstractCloudCollaExecutePlugin, Serializable {
    private static final Log LOGGER = LogFactory.getLog(CloudCollaSInsurFileDataAssemblePlugin.class);
    private static final long serialVersionUID = -8961835809073654877L;
    /**
     * The only return code execute accepts from the service. Any other code is raised as a
     * business exception.
     */
    public static final int SUCCESS_CODE = 200;
    private Map<String, Object> commonParams;
    private Map<String, Object> taskDataMap;

    @SuppressWarnings("all")
    private CollaRuleExecuteContext executeInfo;

    @SuppressWarnings("unchecked")
    @Override
    public List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult,
                                          Map<String, Object> fieldRuleResult,
                                          Map<String, List<DynamicObject>> assembleSaveData,
                                          Map<String, Object> commonParams,
                                          Map<String, Object> ruleEngineData,
                                          String currentTriggerObjectName) {
        LOGGER.info("[colla][sinsur] CloudCollaSInsurFileDataAssemblePlugin.afterAssembleData begin");
        //java plugin 完成组装工作
        executeInfo = (CollaRuleExecuteContext) commonParams.get("executeInfo");

        // 获取接口转换后的数据
        Map<String, List<DynamicObject>> apiConvertedData = getApiConvertedData(commonParams);
        this.commonParams = commonParams;
        taskDataMap = new HashMap<>(3);
        // 合并数据
        taskDataMap.put("fieldMap", fieldMapResult);
        taskDataMap.put("fieldRule", fieldRuleResult);
        taskDataMap.put("ruleEngineData", ruleEngineData);
        taskDataMap.put("apiDataList", apiConvertedData);

        //hcsi_sinsurfile数据设置到保存数据
        assembleSaveData.put("hcsi_sinsurfile", (List<DynamicObject>) fieldRuleResult.get("hcsi_sinsurfile"));
        return AbstractCloudCollaExecutePlugin.super.afterAssembleData(fieldMapResult,
                fieldRuleResult,
                assembleSaveData,
                commonParams,
                ruleEngineData,
                currentTriggerObjectName);
    }


    /**
     * Regroups the converted API data by the entity name of each list's first DynamicObject.
     * Elements that are not DynamicObjects are dropped, and lists that end up empty are skipped.
     * For example, key "k" holding [an hcsi_x object, "s"] becomes {"hcsi_x": [object]}. Two keys
     * that resolve to the same entity name overwrite each other, with HashMap order deciding which
     * one wins.
     */
    private Map<String, List<DynamicObject>> getApiConvertedData(Map<String, Object> commonParams) {
        CollaRuleExecuteContext executeInfo = (CollaRuleExecuteContext) commonParams.get("executeInfo");
        if (executeInfo == null) {
            return Collections.emptyMap();
        }
        Map<String, List<Object>> convertedApiDatas = executeInfo.getConvertedApiDatas();
        if (CollectionUtils.isEmpty(convertedApiDatas)) {
            return Collections.emptyMap();
        }

        Map<String, List<DynamicObject>> result = new HashMap<>(convertedApiDatas.size());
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

    @SuppressWarnings("all")
    @Override
    public List<String> execute(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
        LOGGER.info("[colla][sinsur] CloudCollaSInsurFileDataAssemblePlugin.execute start");

        Map<String, Object> result = null;
        // 在新事务中调用社保服务
        TXHandle txHandle = TX.requiresNew();
        try {
            // Only the first record is sent to the service. An empty list throws inside the try,
            // and the generic catch wraps it as a KDBizException.
            DynamicObject data = executeData.get(0);
            result = (Map<String, Object>) SWCMServiceUtils.invokeSITService(
                    "hcsi",
                    "ISinsurFileService",
                    "synchroInfo",
                    new Object[]{data, commonParams, taskDataMap});
        } catch (KDException ex) {
            // A KDException from the call is reported as a missing social-insurance application,
            // not with its own message.
            txHandle.markRollback();
            LOGGER.info("[colla][sinsur] invoke mservice KDException.", ex);
            throw new KDBizException(ex,
                    new ErrorCode("", ResManager.loadKDString("未找到中国社保应用，请联系管理员。", "CloudCollaSInsurFileDataAssemblePlugin_0", "swc-hsas-formplugin", new Object[0])));
        } catch (Exception ex) {
            txHandle.markRollback();
            LOGGER.info("[colla][sinsur] invoke mservice error.", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            txHandle.close();
        }

        // 校验服务返回结果
        int code = (Integer) result.get("code");
        if (SUCCESS_CODE != code) {
            // 异常信息
            throw new KDBizException((String) result.get("errorMsg"));
        }

        // A missing executeResult is treated as an empty list, so no rows are filed.
        List<Map<String, Object>> data = (List<Map<String, Object>>) MapUtils.getObject(result, "executeResult", Collections.emptyList());

        Map<String, List<Map<String, Object>>> executeInfoResult = executeInfo.getResult();
        // 处理结果
        for (Map<String, Object> datum : data) {
            // Rows without an entity number are skipped. Keys are lower-cased with Locale.ROOT, so
            // "HCSI_SinsurFile" and "hcsi_sinsurfile" share one list. New rows are appended to any
            // list already in the context.
            String entityNumber = MapUtils.getString(datum, "entityNumber");
            if (SWCStringUtils.isEmpty(entityNumber)) {
                continue;
            }
            List<Map<String, Object>> maps = executeInfoResult.computeIfAbsent(
                    entityNumber.toLowerCase(Locale.ROOT),
                    item -> new ArrayList<>(10));
            maps.add(datum);
        }

        return AbstractCloudCollaExecutePlugin.super.execute(executeData, ruleEngineData);
    }
}

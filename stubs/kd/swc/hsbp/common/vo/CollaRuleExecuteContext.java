// Stand-in for the host platform's class of this name: what the collaboration flow shares with its
// steps for one task: the task center, the flow type, data converted from the calling API, earlier
// steps' results, and the results, saved data and warnings the steps hand back.
package kd.swc.hsbp.common.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CollaRuleExecuteContext {
    private Long taskCenterId;
    private String taskCenterClass;
    private String flowType;
    private DynamicObject msgEntity;
    private final Map<String, Object> exeResult = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
    private final List<String> warnMsgs = new ArrayList<>();
    private Map<String, List<Object>> convertedApiDatas = new HashMap<>();
    private List<Map<String, Object>> preExeResult = new ArrayList<>();
    private Map<String, List<Map<String, Object>>> batchTaskCenterData = new HashMap<>();

    public Long getTaskCenterId() {
        return taskCenterId;
    }

    public void setTaskCenterId(Long taskCenterId) {
        this.taskCenterId = taskCenterId;
    }

    public String getTaskCenterClass() {
        return taskCenterClass;
    }

    public void setTaskCenterClass(String taskCenterClass) {
        this.taskCenterClass = taskCenterClass;
    }

    public String getFlowType() {
        return flowType;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    public DynamicObject getMsgEntity() {
        return msgEntity;
    }

    public void setMsgEntity(DynamicObject msgEntity) {
        this.msgEntity = msgEntity;
    }

    public Map<String, Object> getExeResult() {
        return exeResult;
    }

    public Map<String, List<Map<String, Object>>> getResult() {
        return result;
    }

    public List<String> getWarnMsgs() {
        return warnMsgs;
    }

    public Map<String, List<Object>> getConvertedApiDatas() {
        return convertedApiDatas;
    }

    public void setConvertedApiDatas(Map<String, List<Object>> convertedApiDatas) {
        this.convertedApiDatas = convertedApiDatas;
    }

    public List<Map<String, Object>> getPreExeResult() {
        return preExeResult;
    }

    public void setPreExeResult(List<Map<String, Object>> preExeResult) {
        this.preExeResult = preExeResult;
    }

    public Map<String, List<Map<String, Object>>> getBatchTaskCenterData() {
        return batchTaskCenterData;
    }

    public void setBatchTaskCenterData(Map<String, List<Map<String, Object>>> batchTaskCenterData) {
        this.batchTaskCenterData = batchTaskCenterData;
    }
}

/*
 * Builds CalPayRollTask value objects, either from selected list rows or from one task id with
 * chosen persons. It also filters the calculation persons that a task operation may act on, and
 * prepares modal form parameters for the confirm and progress pages. group loads number, name and
 * type for all requested ids in one query and returns the tasks in request order.
 * getCalProcessPage reads maps shaped like CalHelper.startCal's result and passes them to the page
 * as JSON.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.vo.CalPayRollTask;
import kd.swc.hsas.common.vo.CalPayRollTaskProcessVO;
import kd.swc.hsas.common.vo.CalProcessVO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 核算任务计算帮助类
 */
public class CalPayRollTaskCalHelper {

    /**
     * 可计算的核算状态：未计算、部分计算、已计算
     */
    private static final List<String> CAN_CAL_STATES = Arrays.asList(CalStateEnum.UNCAL.getCode(),
            CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode());

    /**
     * 按列表选中行组装核算任务，保持选中顺序
     */
    public static Map<Long, CalPayRollTask> groupCalPayRollTask(ListSelectedRowCollection selectedRows) {
        // Primary keys are collected in selection order. group later casts each key to Long, so a
        // key of another type fails there.
        List<Object> ids = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            ids.add(row.getPrimaryKeyValue());
        }
        return group(ids, null);
    }

    /**
     * 一个核算任务，只含选中的核算人员
     */
    public static Map<Long, CalPayRollTask> groupCalPayRollTask(Long calTaskId, Set<Long> calPersonIds) {
        // The person set is copied into a list whose order follows the set's iteration order.
        return group(Arrays.asList(calTaskId), new ArrayList<>(calPersonIds));
    }

    private static Map<Long, CalPayRollTask> group(List<Object> ids, List<Long> calPersons) {
        // Rows are indexed by id so that the output follows the requested id order, not the query
        // order.
        Map<Long, DynamicObject> rows = new LinkedHashMap<>(16);
        for (DynamicObject row : new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalArray("id,number,name,tasktype",
                new QFilter[] {new QFilter("id", "in", ids)})) {
            rows.put(row.getLong("id"), row);
        }
        Map<Long, CalPayRollTask> tasks = new LinkedHashMap<>(16);
        // Each requested id yields a task even when no row is found; number, name and type are
        // then left unset. Duplicate ids collapse into a single entry.
        for (Object id : ids) {
            Long taskId = (Long) id;
            CalPayRollTask task = new CalPayRollTask();
            task.setCalPayRollTaskId(taskId);
            DynamicObject row = rows.get(taskId);
            if (row != null) {
                task.setNumber(row.getString("number"));
                task.setName(row.getString("name"));
                task.setTaskType(row.getString("tasktype"));
            }
            // All tasks share the same persons list object. On the selected-rows path that list is
            // null.
            task.setCalPersons(calPersons);
            tasks.put(taskId, task);
        }
        return tasks;
    }

    /**
     * Shared by the confirm and progress pages: opens formId as a modal form.
     */
    public static FormShowParameter getModalFormShowParameter(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /**
     * Counts every person of the task, whatever their status.
     */
    public static int getCalPersonCount(Long calTaskId) {
        return new SWCDataServiceHelper("hsas_calperson").count(new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
    }

    /**
     * 核算任务中可以执行该操作的核算人员
     */
    public static List<Long> filterCalData(Long calTaskId, CalPersonOperationEnum operationEnum, String openTaxCal) {
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        // OP_CAL keeps the statuses in CAN_CAL_STATES, and CANCEL_CAL keeps partially or fully
        // calculated persons. Any other operation returns every person of the task.
        if (operationEnum == CalPersonOperationEnum.OP_CAL) {
            filter.and(new QFilter("calstatus", "in", CAN_CAL_STATES));
        } else if (operationEnum == CalPersonOperationEnum.CANCEL_CAL) {
            filter.and(new QFilter("calstatus", "in", Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode())));
        }
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : new SWCDataServiceHelper("hsas_calperson").queryOriginalArray("id", new QFilter[] {filter})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 计算确认页面：单个任务与多个任务各有其页面
     */
    public static FormShowParameter getCalTaskConfirmFormShowParamter(Long selectCount) {
        // Exactly one selected task opens the single-task confirm page. Null, zero or several
        // tasks open the multi-task page.
        return getModalFormShowParameter(selectCount != null && selectCount == 1L ? "hsas_singlecaltaskconfirm" : "hsas_caltaskconfirm");
    }

    /**
     * 计算或回滚的进度页面，参数为各核算记录
     */
    public static FormShowParameter getCalProcessPage(String formId, List<Map<String, Object>> calParamList, String traceId, String rootPageId) {
        CalPayRollTaskProcessVO processVO = new CalPayRollTaskProcessVO();
        processVO.setTraceId(traceId);
        processVO.setRootPageId(rootPageId);
        // The start time is taken when the page parameter is built.
        processVO.setStartTime(new java.util.Date());
        // Each map becomes one CalProcessVO. The values are cast, so calTaskId and calRecordId
        // must be Long, calCount Integer, and calType and calTaskName String, under the keys
        // CalHelper.startCal writes.
        for (Map<String, Object> datum : calParamList) {
            CalProcessVO calProcessVO = new CalProcessVO();
            calProcessVO.setCalTaskId((Long) datum.get("calTaskId"));
            calProcessVO.setCalRecordId((Long) datum.get("calRecordId"));
            calProcessVO.setCalCount((Integer) datum.get("calCount"));
            calProcessVO.setCalType((String) datum.get("calType"));
            calProcessVO.setCalPayRollTaskName((String) datum.get("calTaskName"));
            processVO.getCalProcessVOs().add(calProcessVO);
        }
        FormShowParameter parameter = getModalFormShowParameter(formId);
        // The whole value object is passed as one JSON string under the custom param params.
        parameter.setCustomParam("params", SerializationUtils.toJsonString(processVO));
        return parameter;
    }
}

// Stand-in for the host platform's class of this name: runs an entity's operation on store rows.
// The state operations of calc persons move calstatus (audit, unaudit, approve, disapprove);
// a row in another state fails with an error, a missing row fails too.
package kd.bos.service.operation;

import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.bos.entity.operate.result.IOperateInfo;

/**
 * Unlike the platform's operation service, which runs an operation's configured validators and
 * operation plugins, this stub only checks that rows exist, moves calstatus for the keys in MOVES,
 * builds the approval bill for createapprove, and saves rows as given in the array overload.
 */
public class OperationServiceImpl {
    private static final Map<String, String[]> MOVES = new HashMap<>();

    static {
        MOVES.put("audit", new String[] {CalStateEnum.ALL_CALED.getCode(), CalStateEnum.AUDIT.getCode()});
        MOVES.put("unaudit", new String[] {CalStateEnum.AUDIT.getCode(), CalStateEnum.ALL_CALED.getCode()});
        MOVES.put("approve", new String[] {CalStateEnum.AUDIT.getCode(), CalStateEnum.APPROVALED.getCode()});
        MOVES.put("disapprove", new String[] {CalStateEnum.APPROVALED.getCode(), CalStateEnum.AUDIT.getCode()});
    }

    public OperationResult localInvokeOperation(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        if ("createapprove".equals(operationKey)) {
            return createApprove(entityNumber, ids, option);
        }
        OperationResult result = new OperationResult();
        // Any key that is neither in MOVES nor createapprove gets null here, so every existing row
        // is reported as a success with nothing changed or saved.
        String[] move = MOVES.get(operationKey);
        for (Object id : ids) {
            DynamicObject row = Store.get(entityNumber, id);
            if (row == null) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo("notexist", id + "：数据不存在。", id));
                continue;
            }
            if (move != null) {
                if (!move[0].equals(row.getString("calstatus"))) {
                    result.getAllErrorOrValidateInfo().add(new OperateErrorInfo("status", id + "：核算状态为" + row.getString("calstatus") + "的核算记录不能执行此操作。", id));
                    continue;
                }
                row.set("calstatus", move[1]);
                Store.save(entityNumber, row);
            }
            result.getSuccessPkIds().add(id);
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject row : dataEntities) {
            // Only changesave and confirmchange have a check here, and it requires status C; every
            // other key saves the row as it stands, with no validation.
            boolean change = "changesave".equals(operationKey) || "confirmchange".equals(operationKey);
            if (change && !"C".equals(row.getString("status"))) {
                String message = "数据不是已审核状态，不能变更。";
                Object pk = row.getPkValue();
                result.getAllErrorOrValidateInfo().add(new IOperateInfo() {
                    public Object getPkValue() {
                        return pk;
                    }

                    public String getMessage() {
                        return message;
                    }
                });
                result.setSuccess(false);
                result.setMessage(message);
                continue;
            }
            Store.save(row.getDataEntityType().getName(), row);
            result.getSuccessPkIds().add(row.getPkValue());
        }
        return result;
    }

    /**
     * The calc persons' createapprove: puts the audited (or not-passed) persons of the ids on the
     * approval bill of the options' tasks (one bill for the option "taskId", made by the first call)
     * and keeps its number in the app cache of the option "pageId" under taskId + "approveBillNo".
     * With isAll false only the persons in calPersons are taken. A person on stop pay is never taken,
     * one on hold only when the template keeps held results (isOnHold). The bill is saved only with lines;
     * a failed result's message gives the refused persons' reasons.
     */
    private OperationResult createApprove(String entityNumber, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        String taskIds = option.getVariableValue("taskId");
        kd.swc.hsbp.common.cache.ISWCAppCache cache = kd.swc.hsbp.common.cache.SWCAppCache.get(option.getVariableValue("pageId"));
        String billNo = cache.get(taskIds + "approveBillNo", String.class);
        List<DynamicObject> found = billNo == null ? new ArrayList<>()
            : Store.query("hsas_approvebill", new QFilter[] {new QFilter("billno", "=", billNo)}, null);
        DynamicObject bill = found.isEmpty() ? newApproveBill(option, taskIds) : found.get(0);
        boolean all = !"false".equals(option.getVariableValue("isAll"));
        String chosen = option.getVariableValue("calPersons");
        String stopPay = String.valueOf(kd.swc.hsbp.common.enums.OnHoldStatusEnum.STATUS_STOPPAY.getCode());
        String onHold = "false".equals(option.getVariableValue("isOnHold"))
            ? String.valueOf(kd.swc.hsbp.common.enums.OnHoldStatusEnum.STATUS_ONHOLD.getCode()) : stopPay;
        DynamicObjectCollection lines = bill.getDynamicObjectCollection("calentryentity");
        for (Object id : ids) {
            DynamicObject row = Store.get(entityNumber, id);
            String state = row == null ? null : row.getString("calstatus");
            if (!CalStateEnum.AUDIT.getCode().equals(state) && !CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(state)
                || row != null && (stopPay.equals(row.getString("onholdstatus")) || onHold.equals(row.getString("onholdstatus")))
                || !all && (chosen == null || !com.alibaba.fastjson.JSON.parseArray(chosen, Long.class).contains(Long.valueOf(String.valueOf(id))))) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo("status", id + "：核算状态为" + state
                    + (row == null ? "" : "、停缓发状态为" + row.getString("onholdstatus")) + "的核算记录不能生成审批单。", id));
                continue;
            }
            DynamicObject line = lines.addNew();
            line.set("seq", lines.size());
            line.set("calpersonid", row.getLong("id"));
            line.set("caltableid", row.getLong("calresultid"));
            result.getSuccessPkIds().add(id);
        }
        if (!lines.isEmpty()) {
            bill.set("totalpersonnum", lines.size());
            Store.save("hsas_approvebill", bill);
            cache.put(taskIds + "approveBillNo", bill.getString("billno"));
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        result.setMessage(result.isSuccess() ? null : result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
            .collect(java.util.stream.Collectors.joining(" ")));
        return result;
    }

    private static DynamicObject newApproveBill(OperateOption option, String taskIds) {
        DynamicObject bill = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("hsas_approvebill"));
        long id = Store.newId();
        bill.set("id", id);
        bill.set("billno", "SA" + id);
        bill.set("billname", option.getVariableValue("orgName"));
        bill.set("billstatus", "A");
        bill.set("org", Store.get("bos_org", Long.valueOf(option.getVariableValue("orgId"))));
        bill.set("approvebilltpl", Store.get("hsas_approvebilltpl", Long.valueOf(option.getVariableValue("approveBillTplId"))));
        bill.set("approvebilltplv", Store.get("hsas_approvebilltpl", Long.valueOf(option.getVariableValue("approveBillTplHisId"))));
        addBaseData(bill, "caltasks", "hsas_calpayrolltask", taskIds);
        // the payroll-task list hands the groups as "payrollgroupid", the calc list its task's group as "payrollgroupId"
        addBaseData(bill, "payrollgroups", "hsas_payrollgrp", option.getVariableValue("payrollgroupid", option.getVariableValue("payrollgroupId")));
        return bill;
    }

    private static void addBaseData(DynamicObject bill, String field, String entity, String commaIds) {
        DynamicObjectCollection items = new DynamicObjectCollection(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(field), bill);
        for (String one : commaIds.split(",")) {
            DynamicObject item = items.addNew();
            item.set("fbasedataid", Store.get(entity, Long.valueOf(one)));
            item.set("fbasedataid_id", Long.valueOf(one));
        }
        bill.set(field, items);
    }
}

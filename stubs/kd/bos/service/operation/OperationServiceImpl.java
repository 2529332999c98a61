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
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.bos.entity.operate.result.IOperateInfo;

public class OperationServiceImpl {
    private static final Map<String, String[]> MOVES = new HashMap<>();

    static {
        MOVES.put("audit", new String[] {CalStateEnum.ALL_CALED.getCode(), CalStateEnum.AUDIT.getCode()});
        MOVES.put("unaudit", new String[] {CalStateEnum.AUDIT.getCode(), CalStateEnum.ALL_CALED.getCode()});
        MOVES.put("approve", new String[] {CalStateEnum.AUDIT.getCode(), CalStateEnum.APPROVALED.getCode()});
        MOVES.put("disapprove", new String[] {CalStateEnum.APPROVALED.getCode(), CalStateEnum.AUDIT.getCode()});
    }

    public OperationResult localInvokeOperation(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        String[] move = MOVES.get(operationKey);
        for (Object id : ids) {
            DynamicObject row = Store.get(entityNumber, id);
            if (row == null) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo("notexist", id + ": data not found", id));
                continue;
            }
            if (move != null) {
                if (!move[0].equals(row.getString("calstatus"))) {
                    result.getAllErrorOrValidateInfo().add(new OperateErrorInfo("status", id + "：" + operationKey + " not allowed in state " + row.getString("calstatus"), id));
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
}

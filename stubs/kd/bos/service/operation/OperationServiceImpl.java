// Stand-in for the host platform's class of this name: runs an entity operation on data objects
// without a form: save writes the rows; changesave and confirmchange write a change of audited
// (status C) versioned base data and refuse any other status.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class OperationServiceImpl {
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

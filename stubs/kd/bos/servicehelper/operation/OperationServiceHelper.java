// Stand-in for the host platform's class of this name: runs an operation on stored rows. Its
// validation is the data-rule check: every row must exist and pass the user's data rules for the
// operation (grants in the store); a "donothing" operation does no further work.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        List<QFilter> rules = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey(null, entityNumber, operationKey);
        for (Object id : ids) {
            QFilter filter = new QFilter("id", "=", id);
            if (rules == null) {
                filter.and(new QFilter("1", "!=", 1));
            } else {
                rules.forEach(filter::and);
            }
            if (Store.query(entityNumber, new QFilter[] {filter}, null).isEmpty()) {
                result.setSuccess(false);
                result.setMessage(operationKey + ": " + id);
            } else {
                result.getSuccessPkIds().add(id);
            }
        }
        return result;
    }
}

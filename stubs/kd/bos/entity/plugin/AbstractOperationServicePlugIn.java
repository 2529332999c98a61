// Stand-in for the host platform's class of this name: an operation plugin of an entity, registered
// in the form metadata's "opPlugins" and run by the operation service (kd.bos.host.OpPlugins).
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;
    private OperationResult operationResult;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    /** Adds the validators the rows go through before the operation's transaction. */
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    /** The operation's own work on the rows that passed the validators. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}

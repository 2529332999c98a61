// Stand-in for the host platform's class of this name: the extension event before approval bills
// are created; an extension may cancel it or give a message per task.
package kd.sdk.swc.hsas.common.events.approve;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class CreateApproveBillValidateEvent {
    private final DynamicObjectCollection calTasks;
    private final Map<Long, String> validateResult = new HashMap<>();
    private boolean cancel;
    private String errorMessage;

    public CreateApproveBillValidateEvent(DynamicObjectCollection calTasks) {
        this.calTasks = calTasks;
    }

    public DynamicObjectCollection getCalTasks() {
        return calTasks;
    }

    public Map<Long, String> getValidateResult() {
        return validateResult;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}

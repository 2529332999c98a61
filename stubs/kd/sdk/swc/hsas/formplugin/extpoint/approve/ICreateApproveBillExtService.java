// Stand-in for the host platform's class of this name: the extension point checked before
// approval bills are created for payroll tasks.
package kd.sdk.swc.hsas.formplugin.extpoint.approve;

import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillValidateEvent;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillCalPersonDealEvent;

public interface ICreateApproveBillExtService {
    void doPreValidate(CreateApproveBillValidateEvent event);

    default void setCalPersonSet(CreateApproveBillCalPersonDealEvent event) {
    }
}

// Stand-in for the host platform's class of this name: the extension point that decides which calc
// persons go into a new approval bill.
package kd.sdk.swc.hsas.formplugin.extpoint.approve;

import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillCalPersonDealEvent;

public interface ICreateApproveBillExtService {
    default void setCalPersonSet(CreateApproveBillCalPersonDealEvent event) {
    }
}

// Stand-in for the host platform's class of this name: the SDK extension point of bank offers.
package kd.sdk.swc.hsas.formplugin.extpoint.paydetail;

import kd.sdk.swc.hsas.common.events.paydetail.BankOfferFilterEvent;

public interface IBankOfferExtPlugin {
    default void beforeBankOfferFilter(BankOfferFilterEvent event) {
    }
}

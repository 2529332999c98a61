// Stand-in for the host platform's class of this name: the SDK event that lets an extension change the
// conditions a pay detail must meet for a bank offer (filters by field, and whether failed payments
// may be offered again).
package kd.sdk.swc.hsas.common.events.paydetail;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BankOfferFilterEvent {
    private Map<String, QFilter> fieldFilterMap;
    private boolean payFailEffect;

    public BankOfferFilterEvent(Map<String, QFilter> fieldFilterMap) {
        this.fieldFilterMap = fieldFilterMap;
    }

    public Map<String, QFilter> getFieldFilterMap() {
        return fieldFilterMap;
    }

    public void setFieldFilterMap(Map<String, QFilter> fieldFilterMap) {
        this.fieldFilterMap = fieldFilterMap;
    }

    public boolean isPayFailEffect() {
        return payFailEffect;
    }

    public void setPayFailEffect(boolean payFailEffect) {
        this.payFailEffect = payFailEffect;
    }
}

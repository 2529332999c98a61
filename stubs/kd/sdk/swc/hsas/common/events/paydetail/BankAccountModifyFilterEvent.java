// Stand-in for the host platform's class of this name: the SDK event that lets an extension change the
// conditions a pay detail must meet for a bank-card change, and the message shown when none does.
package kd.sdk.swc.hsas.common.events.paydetail;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BankAccountModifyFilterEvent {
    private Map<String, QFilter> fieldFilterMap;
    private boolean payFailEffect;
    private String invalidMessage;

    public BankAccountModifyFilterEvent(Map<String, QFilter> fieldFilterMap) {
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

    public String getInvalidMessage() {
        return invalidMessage;
    }

    public void setInvalidMessage(String invalidMessage) {
        this.invalidMessage = invalidMessage;
    }
}

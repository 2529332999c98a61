// Stand-in for the host platform's class of this name: an amount field property, formatted by the currency in another property.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    private String controlPropName;
    private boolean sysField;

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }

    public void setSysField(boolean sysField) {
        this.sysField = sysField;
    }
}

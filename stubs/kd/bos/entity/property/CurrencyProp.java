// Stand-in for the host platform's class of this name: a currency reference property with its id property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CurrencyProp extends FieldProp {
    private String baseEntityId;
    private DynamicObjectType complexType;
    private LongProp refIdProp;

    public CurrencyProp() {
        super("ref");
    }

    @Override
    public String getRefEntity() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public void setRefIdProp(LongProp refIdProp) {
        this.refIdProp = refIdProp;
    }
}

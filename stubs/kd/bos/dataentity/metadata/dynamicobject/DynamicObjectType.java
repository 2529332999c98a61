// Stand-in for the host platform's class of this name: an entity type, with its properties.
// Unknown property names are allowed: a DynamicObject keeps any value given to it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType implements java.io.Serializable {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }

    public Map<String, DynamicProperty> getPropertyMap() {
        return properties;
    }

    public Collection<DynamicProperty> getPropertyList() {
        return properties.values();
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
        com.alibaba.fastjson.JSONObject form = kd.bos.host.Metadata.form(name);
        com.alibaba.fastjson.JSONObject combos = form == null ? null : form.getJSONObject("combos");
        com.alibaba.fastjson.JSONArray must = form == null ? entryMustInput : form.getJSONArray("mustInput");
        kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection all = new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection();
        for (DynamicProperty plain : new java.util.ArrayList<>(properties.values())) {
            DynamicProperty typed = plain;
            if (!(plain instanceof kd.bos.entity.property.FieldProp) && !(plain instanceof kd.bos.entity.property.EntryProp)) {
                String kind = String.valueOf(plain.getKind());
                if ("entry".equals(kind)) {
                    typed = new kd.bos.entity.property.EntryProp(plain.getName(), kind, null);
                } else if ("ref".equals(kind) || "mulref".equals(kind)) {
                    typed = "bos_org".equals(plain.getRefEntity())
                        ? new kd.bos.entity.property.OrgProp(plain.getName(), kind, plain.getRefEntity())
                        : new kd.bos.entity.property.BasedataProp(plain.getName(), kind, plain.getRefEntity());
                } else if ("combo".equals(kind) || "billstatus".equals(kind)) {
                    kd.bos.entity.property.ComboProp combo = "billstatus".equals(plain.getName()) || "billstatus".equals(kind)
                        ? new kd.bos.entity.property.BillStatusProp(plain.getName(), kind, null)
                        : new kd.bos.entity.property.ComboProp(plain.getName(), kind, null);
                    com.alibaba.fastjson.JSONObject items = combos == null ? null : combos.getJSONObject(plain.getName());
                    for (String value : items == null ? java.util.Collections.<String>emptySet() : items.keySet()) {
                        combo.getComboItems().add(new kd.bos.entity.ValueMapItem(value,
                            new kd.bos.dataentity.entity.LocaleString(items.getString(value))));
                    }
                    typed = combo;
                } else {
                    typed = new kd.bos.entity.property.FieldProp(plain.getName(), kind, plain.getRefEntity());
                }
                if (typed instanceof kd.bos.entity.property.FieldProp) {
                    ((kd.bos.entity.property.FieldProp) typed).setMustInput(must != null && must.contains(plain.getName()));
                    ((kd.bos.entity.property.FieldProp) typed).setDisplayName(new kd.bos.dataentity.entity.LocaleString(plain.getName()));
                }
                typed.setItemType(plain.getItemType());
                registerProperty(typed);
            }
            all.add(typed);
        }
        return all;
    }

    public void addProperty(DynamicProperty property) {
        registerProperty(property);
    }

    private com.alibaba.fastjson.JSONArray entryMustInput;

    /** An entry's rows: the must-input fields of its form's metadata ("mustInput") that are the entry's. */
    public void setEntryMustInput(com.alibaba.fastjson.JSONArray entryMustInput) {
        this.entryMustInput = entryMustInput;
    }
}

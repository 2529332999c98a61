// Stand-in for the host platform's class of this name: the rows of a multi-language field, one a
// language; this stand-in keeps one language, zh_CN, as the field's new value in a change.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;
    private static final String LANG = "zh_CN";
    private final DynamicProperty localeId = new DynamicProperty("localeid", "text", null);

    /** The rows of a field holding this text. */
    public LocaleDynamicObjectCollection(String fieldKey, LocaleString text) {
        super(new DynamicObjectType("multilanguagetext"), null);
        DynamicObject row = addNew();
        row.set("localeid", LANG);
        row.set(fieldKey, text == null ? null : text.getLocaleValue());
    }

    public IDataEntityProperty getLocaleIdProperty() {
        return localeId;
    }

    public Object getCurrentLocaleValue(IDataEntityProperty property) {
        return LANG;
    }

    public DynamicObject getOrCreateItemByLocaleId(String locale) {
        for (DynamicObject row : this) {
            if (locale.equals(row.getString("localeid"))) {
                return row;
            }
        }
        DynamicObject row = addNew();
        row.set("localeid", locale);
        return row;
    }
}

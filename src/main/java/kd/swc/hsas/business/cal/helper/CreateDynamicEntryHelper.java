/*
 * Builds the pieces of an entry grid assembled at runtime: the grid control, its text, date,
 * date-range and combo columns, and column groups. It also builds the matching entity properties
 * for the data model. Every helper uses the given key as the column key and, for properties, as
 * the property name. A column therefore lines up with the property created under the same key.
 */
package kd.swc.hsas.business.cal.helper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;

/**
 * 动态分录控件构建帮助类：分录、列（文本、日期、日期范围、下拉）、列分组，及对应的实体属性
 */
public class CreateDynamicEntryHelper {

    /**
     * 创建分录控件
     */
    public static EntryAp createEntryAp(String key) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(key);
        return entryAp;
    }

    /**
     * 创建文本列
     */
    public static EntryFieldAp createTextFieldAp(LocaleString name, String key) {
        // Unlike createFieldAp, the inner TextField here gets only a key and no id.
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(name);
        TextField field = new TextField();
        field.setKey(key);
        fieldAp.setField(field);
        return fieldAp;
    }

    public static EntryFieldGroupAp createEntryFieldGroupAp(String name) {
        EntryFieldGroupAp groupAp = new EntryFieldGroupAp();
        // The group name also serves as its key, so two groups with the same name share one key.
        groupAp.setKey(name);
        groupAp.setName(new LocaleString(name));
        return groupAp;
    }

    /** 日期范围列，以文本显示“开始 ~ 结束”，锁定 */
    public static EntryFieldAp createDateRangeField(LocaleString name, String key) {
        // The column is a plain text column, so the range has to be supplied as text. The lock
        // string covers the new, edit, view, submit and audit statuses.
        EntryFieldAp fieldAp = createTextFieldAp(name, key);
        fieldAp.setLock("new,edit,view,submit,audit");
        return fieldAp;
    }

    public static EntryFieldAp createDateTimeAp(LocaleString name, String key) {
        return createFieldAp(name, key, new DateField());
    }

    public static EntryFieldAp createComFieldAp(String key, LocaleString name) {
        // Combo columns get the same lock string as date-range columns.
        EntryFieldAp fieldAp = createFieldAp(name, key, new ComboField());
        fieldAp.setLock("new,edit,view,submit,audit");
        return fieldAp;
    }

    /**
     * Shared by the date and combo columns: both the column and its field take the key as id and
     * key.
     */
    private static EntryFieldAp createFieldAp(LocaleString name, String key, Field field) {
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(name);
        field.setId(key);
        field.setKey(key);
        fieldAp.setField(field);
        return fieldAp;
    }

    public static DynamicSimpleProperty createTextProp(String key, LocaleString name) {
        return named(new TextProp(), key, name);
    }

    public static DynamicSimpleProperty createDateTimeProp(String key, LocaleString name) {
        return named(new DateProp(), key, name);
    }

    public static DynamicSimpleProperty createComboProp(String key, LocaleString name) {
        return named(new ComboProp(), key, name);
    }

    private static FieldProp named(FieldProp prop, String key, LocaleString name) {
        // The key becomes the property name, while the localized name is only the display name.
        prop.setName(key);
        prop.setDisplayName(name);
        return prop;
    }
}

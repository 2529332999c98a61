package kd.swc.hsas.business.cal.helper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;

/**
 * 动态分录控件构建帮助类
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
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(name);
        TextField field = new TextField();
        field.setKey(key);
        fieldAp.setField(field);
        return fieldAp;
    }
}

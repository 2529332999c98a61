// Stand-in for the host platform's class of this name: a user's settings by key, kept in the store ("user_config" rows),
// and a user's saved settings of a form ("user_setting" rows).
package kd.bos.servicehelper.user;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class UserConfigServiceHelper {
    private static final String ENTITY = "user_config";

    public static String getSetting(long userId, String key) {
        List<DynamicObject> rows = rows(userId, key);
        return rows.isEmpty() ? null : rows.get(0).getString("value");
    }

    public static void setSetting(long userId, String key, String value) {
        List<DynamicObject> rows = rows(userId, key);
        DynamicObject row = rows.isEmpty() ? new DynamicObject(new DynamicObjectType(ENTITY)) : rows.get(0);
        row.set("user", userId);
        row.set("key", key);
        row.set("value", value);
        Store.save(ENTITY, row);
    }

    private static List<DynamicObject> rows(long userId, String key) {
        return Store.query(ENTITY, new QFilter[] {new QFilter("user", "=", userId), new QFilter("key", "=", key)}, null);
    }

    public static void clearSetting(long userId, String formId) {
        for (DynamicObject row : Store.query("user_setting", new QFilter[] {new QFilter("user", "=", userId),
            new QFilter("formid", "=", formId)}, null)) {
            Store.delete("user_setting", row.getPkValue());
        }
    }
}

// Stand-in for the host platform's class of this name: a user's saved settings of a form (user_setting rows of the store).
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class UserConfigServiceHelper {
    public static void clearSetting(long userId, String formId) {
        for (DynamicObject row : Store.query("user_setting", new QFilter[] {new QFilter("user", "=", userId),
            new QFilter("formid", "=", formId)}, null)) {
            Store.delete("user_setting", row.getPkValue());
        }
    }
}

// Stand-in for the host platform's class of this name: the user's time zone, read from the user's
// row in the store (bos_user.timezone).
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class InteServiceHelper {
    public static DynamicObject getUserTimezone(long userId) {
        DynamicObject user = Store.get("bos_user", userId);
        return user == null ? null : user.getDynamicObject("timezone");
    }
}

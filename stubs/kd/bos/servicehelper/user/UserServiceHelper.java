// Stand-in for the host platform's class of this name: users, read from the store's bos_user rows.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class UserServiceHelper {
    /** The user's values (id, number, name), or null when there is no such user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = Store.get("bos_user", userId);
        if (user == null) {
            return null;
        }
        Map<String, Object> info = new HashMap<>(user.getValueMap());
        info.put("id", userId);
        return info;
    }
}

// Stand-in for the host platform's class of this name: reads users (bos_user rows of the store).
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class UserServiceHelper {
    /** The user's id, number and name; null when there is no such user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = Store.get("bos_user", userId);
        if (user == null) {
            return null;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("id", userId);
        info.put("number", user.getString("number"));
        info.put("name", user.getString("name"));
        return info;
    }
}

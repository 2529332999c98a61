// Stand-in for the host platform's class of this name: whether a user is a super user (bos_user issuperuser).
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class PermissionServiceHelper {
    public static boolean isSuperUser(long userId) {
        DynamicObject user = Store.get("bos_user", userId);
        return user != null && user.getBoolean("issuperuser");
    }
}

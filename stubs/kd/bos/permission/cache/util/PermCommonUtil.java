// Stand-in for the host platform's class of this name: permission settings; hiding the buttons a user
// has no permission for is on when the store holds a "perm_setting" row with nopermbtnhide true.
package kd.bos.permission.cache.util;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class PermCommonUtil {
    public static boolean isEnableNoPermBtnHide() {
        return !Store.query("perm_setting", new QFilter[] {new QFilter("nopermbtnhide", "=", true)}, null).isEmpty();
    }
}

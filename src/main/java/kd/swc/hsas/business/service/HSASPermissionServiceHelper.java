/*
 * Checks whether the current user holds a permission item on an entity, always against one fixed
 * application id passed to the shared permission helper.
 */
package kd.swc.hsas.business.service;

import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 薪资核算应用的权限校验
 */
public class HSASPermissionServiceHelper {

    /**
     * 当前用户在本应用该实体上是否有该权限项
     */
    public static boolean hasPerm(String entityId, String permItemId) {
        return SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", entityId, permItemId);
    }
}

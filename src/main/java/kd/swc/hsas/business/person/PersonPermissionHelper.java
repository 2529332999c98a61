/*
 * Thin wrapper over the shared permission service for the hsas_employee entity and its
 * no-permission message.
 */
package kd.swc.hsas.business.person;

import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 计薪人员权限
 */
public class PersonPermissionHelper {

    /**
     * 当前用户在计薪人员(hsas_employee)上是否有该权限项
     */
    public static boolean hasPersonPerm(String permItemId) {
        // The first argument is a fixed identifier passed through unchanged; only the permission
        // item varies per call.
        return SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_employee", permItemId);
    }

    /**
     * 无权限提示：无“对象”的“操作”权限
     */
    public static String getNoPermTips(String objectName, String operationName) {
        return SWCPermissionServiceHelper.getNoPermTips(objectName, operationName);
    }
}

// Stand-in for the host platform's class of this name: calls another payroll application's
// service by name; the replacements of those services live in stubs/ (kd.swc.<app>.service).
package kd.swc.hsbp.common.util;

import java.lang.reflect.Method;

public class SWCMServiceUtils {
    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object... args) {
        String className = "kd.swc." + appId + ".service." + serviceName.substring(1);  // IDataGradeCalService: DataGradeCalService
        try {
            Object service = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(service, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(appId + "/" + serviceName + "." + methodName, e);
        }
        throw new IllegalArgumentException("no method " + methodName + " in " + className);
    }
}

// Stand-in for the host platform's class of this name: calls another payroll application's service, here the stand-in class kd.swc.<app>.mservice.<Service> (service name without its leading I).
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SWCMServiceUtils {
    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object[] params) {
        try {
            Class<?> service = Class.forName("kd.swc." + appId + ".mservice." + serviceName.substring(1));
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(null, params);
                }
            }
            throw new IllegalStateException("no service " + appId + "." + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(appId + "." + serviceName, e);
        }
    }
}

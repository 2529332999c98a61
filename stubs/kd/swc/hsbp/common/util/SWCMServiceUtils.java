// Stand-in for the host platform's class of this name: calls another payroll application's service by
// app, service and method name. Each replacement service is a class kd.bos.host.services.<app>.<service>
// whose public static method of that name and arity does the work on the store.
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SWCMServiceUtils {
    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object... args) {
        String className = "kd.bos.host.services." + appId + "." + serviceName;
        try {
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(null, args);
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new IllegalStateException(className, e);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        }
        throw new IllegalStateException("no service " + className + "." + methodName);
    }
}

// Stand-in for the host platform's class of this name: calls another application's service by app,
// service and method name. Each replacement service is a class kd.bos.host.services.<app>.<service>
// whose public static method of that name and arity does the work on the store; an application
// that is not there fails as the host does, with a KDException.
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class SWCMServiceUtils {
    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] args) {
        return invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return invoke(appId, serviceName, methodName, args);
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object[] args) {
        String className = "kd.bos.host.services." + appId + "." + serviceName;
        try {
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(null, args);
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new KDException(e, new ErrorCode("", "no service " + className));
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        }
        throw new KDException(new ErrorCode("", "no service " + className + "." + methodName));
    }
}

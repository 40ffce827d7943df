// Stand-in for the host platform's class: calls a micro-service of an application.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    /** 调用 kd.<cloudId>.<appId>.mservice.<服务名去掉开头的 I>Impl 的同名、同参数个数的方法 */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        String implName = serviceName.matches("I[A-Z].*") ? serviceName.substring(1) : serviceName;
        String className = "kd." + cloudId + "." + appId + ".mservice." + implName + "Impl";
        try {
            // Each call creates a new instance of the Impl class in this process, whereas the
            // platform hands the call to the service registered for that cloud and app.
            Object service = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new KDException(e.getCause().getMessage(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new KDException("service not found: " + className + "." + methodName, e);
        }
        throw new KDException("service not found: " + className + "." + methodName);
    }
}

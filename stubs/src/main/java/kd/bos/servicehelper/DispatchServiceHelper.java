// Stand-in for the host platform's class: calls a micro-service of an application.
package kd.bos.servicehelper;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        throw new UnsupportedOperationException("material issue");
    }
}

// Stand-in for the host platform's class: finds the host's services.
package kd.bos.service;

public class ServiceFactory {

    public static <T> T getService(Class<T> serviceClass) {
        throw new UnsupportedOperationException("batch-update issue");
    }
}

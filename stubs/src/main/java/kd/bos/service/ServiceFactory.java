// Stand-in for the host platform's class: finds the host's services.
package kd.bos.service;

import kd.bos.log.api.ILogService;
import kd.bos.log.service.LogServiceImpl;

public class ServiceFactory {

    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == ILogService.class) {
            return serviceClass.cast(new LogServiceImpl());
        }
        throw new UnsupportedOperationException("no stand-in service " + serviceClass.getName());
    }
}

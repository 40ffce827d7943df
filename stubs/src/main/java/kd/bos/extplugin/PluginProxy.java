// Stand-in for the host platform's class: calls the registered extensions of an extension point.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * 替身中没有登记任何扩展：调用的是默认实现
 */
public class PluginProxy<T> {

    private final T defaultImpl;

    private PluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName, Object pluginFilter) {
        return new PluginProxy<>(defaultImpl);
    }

    /** 各扩展（无扩展时为默认实现）的结果 */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(defaultImpl));
        return results;
    }
}

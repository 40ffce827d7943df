// Stand-in for the host platform's class: calls the registered extensions of an extension point.
package kd.bos.extplugin;

import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName, Object pluginFilter) {
        throw new UnsupportedOperationException("batch-update issue");
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        throw new UnsupportedOperationException("batch-update issue");
    }
}

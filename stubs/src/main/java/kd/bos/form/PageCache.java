// Stand-in for the host platform's class: the string cache of one page.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class PageCache implements IPageCache {

    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }
}

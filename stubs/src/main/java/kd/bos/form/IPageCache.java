// Stand-in for the host platform's class: the string cache of one page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    Map<String, String> getAll();
}

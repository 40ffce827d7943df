// Stand-in for the host platform's class: string checks and joins.
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(CharSequence value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence value) {
        return !isBlank(value);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public static String join(Object[] items, String separator) {
        List<String> texts = new ArrayList<>();
        for (Object item : items) {
            texts.add(String.valueOf(item));
        }
        return String.join(separator, texts);
    }

    public static String join(Iterable<?> items, String separator) {
        List<Object> list = new ArrayList<>();
        items.forEach(list::add);
        return join(list.toArray(), separator);
    }
}

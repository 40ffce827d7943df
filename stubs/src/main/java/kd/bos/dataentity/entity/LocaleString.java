// Stand-in for the host platform's class: a text per language, zh_CN being the current one.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String zhCN) {
        setLocaleValue(zhCN);
    }

    public LocaleString(String zhCN, String en, String zhTW) {
        put("zh_CN", zhCN);
        put("en", en);
        put("zh_TW", zhTW);
    }

    @Override
    public String getLocaleValue() {
        return get("zh_CN");
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public String getLocaleValue_en() {
        return get("en");
    }

    @Override
    public String getLocaleValue_zh_TW() {
        return get("zh_TW");
    }

    @Override
    public void setLocaleValue(String value) {
        put("zh_CN", value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}

// Stand-in for the host platform's class: a text held per language.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    String getLocaleValue_zh_CN();

    String getLocaleValue_en();

    String getLocaleValue_zh_TW();

    void setLocaleValue(String value);
}

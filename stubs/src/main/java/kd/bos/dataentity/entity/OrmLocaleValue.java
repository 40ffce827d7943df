// Stand-in for the host platform's class: the value of a multi-language text field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String zhCN, String en, String zhTW) {
        super(zhCN, en, zhTW);
    }
}

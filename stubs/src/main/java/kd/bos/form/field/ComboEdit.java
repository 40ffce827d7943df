// Stand-in for the host platform's class: a drop-down control.
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> items) {
        throw new UnsupportedOperationException("form stand-in: business-type issue");
    }
}

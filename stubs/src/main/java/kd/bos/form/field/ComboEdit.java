// Stand-in for the host platform's class: a drop-down control, keeping the items set on it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    private final List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        comboItems.addAll(items);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}

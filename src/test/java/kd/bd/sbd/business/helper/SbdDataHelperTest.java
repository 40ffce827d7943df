/*
 * Checks that SbdDataHelper.changeDefaultValue leaves a boolean flag set on only the passed entry
 * row. The test opens a form, adds three entry rows, marks all of them true and passes the middle
 * row. It then expects the other two rows cleared and the entry reported as updated to the view.
 */
package kd.bd.sbd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;

class SbdDataHelperTest {

    @Test
    void onlyTheCurrentRowKeepsTheCheckbox() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("biz_test_defaultform");
        FormView view = FormView.open(parameter);
        IDataModel model = view.getModel();
        for (int i = 0; i < 3; i++) {
            model.createNewEntryRow("entryentity");
        }
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        rows.forEach(row -> row.set("isdefault", true));

        // rows.get(1) is the second of three rows, so the expected flags below read false, true,
        // false.
        SbdDataHelper.changeDefaultValue(model, view, rows.get(1), "isdefault");

        List<Boolean> checked = new ArrayList<>();
        for (DynamicObject row : rows) {
            checked.add(row.getBoolean("isdefault"));
        }
        assertEquals(List.of(false, true, false), checked);
        // Exactly one key must be reported as updated, and it is the whole entry rather than each
        // changed field.
        assertEquals(List.of("entryentity"), view.getUpdatedKeys());
    }
}

/*
 * Keeps a checkbox column of an entry grid single-select: the changed row keeps its own value,
 * every other row is cleared, and then the grid is refreshed.
 */
package kd.bd.sbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class SbdDataHelper {
    /**
     * 单据体某一行选中后，其他行的复选框取消选中
     * @param model
     * @param view
     * @param currentDyn
     * @param property
     */
    public static void changeDefaultValue(IDataModel model, IFormView view, DynamicObject currentDyn, String property) {
        String entryEntity = currentDyn.getDataEntityType().getName();
        DynamicObjectCollection entryList = model.getEntryEntity(entryEntity);
        // seq is 1-based, so index i matches seq i + 1. For example, seq 3 of five rows keeps its
        // value at index 2, and the other four rows become false.
        int curSeq = (int)currentDyn.get("seq");
        DynamicObject entry = null;
        for (int i=0;i<entryList.size();i++) {
            entry = entryList.get(i);
            if (curSeq == i + 1) {
                entry.set(property, currentDyn.getBoolean(property));
            } else {
                entry.set(property, false);
            }
        }
        view.updateView(entryEntity);
    }
}

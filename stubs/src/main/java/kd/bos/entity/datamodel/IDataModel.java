// Stand-in for the host platform's class: the data model of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String entryKey);

    Object getValue(String key);

    void setValue(String key, Object value);

    int createNewEntryRow(String entryKey);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    void setDataChanged(boolean dataChanged);
}

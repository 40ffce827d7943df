// Stand-in for the host platform's class: the data model of an open form, a DynamicObject of the form's metadata;
// changes mark the data changed except between beginInit and endInit.
package kd.bos.entity.datamodel;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel extends AbstractFormDataModel {

    private final DynamicObject dataEntity;

    private boolean dataChanged;

    private boolean initializing;

    /** 有主键时装载该数据，否则为新数据 */
    public FormDataModel(String formId, Object pkId) {
        DynamicObject stored = pkId == null ? null : BusinessDataServiceHelper.loadSingle(pkId, formId);
        dataEntity = stored != null ? stored : BusinessDataServiceHelper.newDynamicObject(formId);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
        changed();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        changed();
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        changed();
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[valueSetter.getRows().size()];
        for (int r = 0; r < indexes.length; r++) {
            DynamicObject row = rows.addNew();
            Object[] values = valueSetter.getRows().get(r);
            for (int f = 0; f < valueSetter.getFields().size(); f++) {
                row.set(valueSetter.getFields().get(f), values[f]);
            }
            indexes[r] = rows.size() - 1;
        }
        changed();
        return indexes;
    }

    private void changed() {
        if (!initializing) {
            dataChanged = true;
        }
    }
}

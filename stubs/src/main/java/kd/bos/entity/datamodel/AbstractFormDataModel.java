// Stand-in for the host platform's class: the base of form data models.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    public abstract void beginInit();

    public abstract void endInit();

    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter);
}

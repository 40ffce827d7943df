// Stand-in for the host platform's class: a row selected in a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;

    private final String number;

    private final long mainOrgId;

    public ListSelectedRow(Object primaryKeyValue, String number, long mainOrgId) {
        this.primaryKeyValue = primaryKeyValue;
        this.number = number;
        this.mainOrgId = mainOrgId;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public long getMainOrgId() {
        return mainOrgId;
    }
}

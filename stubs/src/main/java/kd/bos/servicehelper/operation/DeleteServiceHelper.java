// Stand-in for the host platform's class: deletes records of an entity from the store by primary key.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class DeleteServiceHelper {

    public static int delete(DynamicObjectType type, Object[] pks) {
        return DataStore.delete(type.getName(), pks);
    }
}

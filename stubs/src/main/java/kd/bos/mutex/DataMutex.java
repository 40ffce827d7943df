// Stand-in for the host platform's class: the network data locks of records being edited, read from bos_datamutex.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataMutex implements Closeable {

    public static DataMutex create() {
        return new DataMutex();
    }

    /** 该数据在该互斥组下的锁，未锁时为 null */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        QFilter filter = new QFilter("dataobjid", "=", dataObjId).and("groupid", "=", groupId).and("entitykey", "=", entityKey);
        for (DynamicObject lock : BusinessDataServiceHelper.load("bos_datamutex", "dataobjid,groupid,entitykey,user", filter.toArray())) {
            Map<String, String> info = new HashMap<>();
            info.put("dataobjid", lock.getString("dataobjid"));
            info.put("groupid", lock.getString("groupid"));
            info.put("entitykey", lock.getString("entitykey"));
            info.put("userid", String.valueOf(lock.getLong("user_id")));
            return info;
        }
        return null;
    }

    @Override
    public void close() throws IOException {
    }
}

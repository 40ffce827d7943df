// Stand-in for the host platform's class: the network data locks of records being edited.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

public class DataMutex implements Closeable {

    public static DataMutex create() {
        throw new UnsupportedOperationException("batch-update issue");
    }

    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        throw new UnsupportedOperationException("batch-update issue");
    }

    @Override
    public void close() throws IOException {
    }
}

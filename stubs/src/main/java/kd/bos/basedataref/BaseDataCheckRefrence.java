// Stand-in for the host platform's class: finds which basedata records are referenced by other records.
package kd.bos.basedataref;

import java.util.Map;

import kd.bos.entity.BasedataEntityType;

public class BaseDataCheckRefrence {

    public Map<Object, Object> checkRef(BasedataEntityType type, Object[] pks) {
        throw new UnsupportedOperationException("track-number issue");
    }
}

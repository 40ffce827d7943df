// Stand-in for the host platform's class: the entity metadata service.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String name) {
        return EntityMetadataCache.getDataEntityType(name);
    }
}

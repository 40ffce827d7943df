/*
 * Contract for an extra check on a batch field update, returning a string result.
 */
package kd.bd.sbd.business.custom.ext;

import java.util.List;
import java.util.Map;

public interface IBatchUpdExtChecking {
    public String doExtChecking(String entityNumber, Map<Long, String> idNumberMap, List<Long> dataIds, String updField,Object updVal);
}

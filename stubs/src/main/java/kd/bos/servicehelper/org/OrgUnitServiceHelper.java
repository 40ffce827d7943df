// Stand-in for the host platform's class: the org structure.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        throw new UnsupportedOperationException("track-number issue");
    }
}

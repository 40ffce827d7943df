// Stand-in for the host platform's class: assistant-data control.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class AssistantDataServiceHelper {

    public static QFilter getAssistantDataFilter(Long groupId, Long orgId) {
        throw new UnsupportedOperationException("batch-update issue");
    }
}

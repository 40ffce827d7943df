// Stand-in for the host platform's class: assistant-data control.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class AssistantDataServiceHelper {

    /** 该组织可用的该类别辅助资料：替身中为该组织创建的 */
    public static QFilter getAssistantDataFilter(Long groupId, Long orgId) {
        return new QFilter("group", "=", groupId).and("createorg", "=", orgId);
    }
}

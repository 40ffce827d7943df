// Stand-in for the host platform's class: the operation-log service, writing bos_operationlog records to the store.
package kd.bos.log.service;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogServiceImpl implements ILogService {

    /** 一条操作日志，记下当前用户和时间 */
    @Override
    public void addLog(OpLogAppInfo logInfo) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operationlog");
        log.set("bizappid", logInfo.getBizAppID());
        log.set("bizobjid", logInfo.getBizObjID());
        log.set("opname", logInfo.getOpName());
        log.set("opdescription", logInfo.getOpDescription());
        log.set("modifycontenttag", logInfo.getModifyContentTag());
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}

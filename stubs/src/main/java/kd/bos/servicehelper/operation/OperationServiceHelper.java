// Stand-in for the host platform's class: runs an operation (save) on objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {

    /** 保存操作：逐个存入存储，成功主键为各对象的主键 */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        // Only save runs; any other operation key throws here, unlike the platform.
        if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException("operation " + operationKey);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            DataStore.save(obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }
}
